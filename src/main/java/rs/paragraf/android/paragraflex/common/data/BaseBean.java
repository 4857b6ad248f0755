package rs.paragraf.android.paragraflex.common.data;

import java.io.Serializable;

import rs.paragraf.android.paragraflex.common.utils.ErrorType;

/**
 * Base of the beans handed to the screens. It carries the outcome of the web service call that
 * produced the bean.
 */
public class BaseBean implements Serializable {

    /**
     * Auto generated serial version for serialize/deserialize transfers.
     */
    private static final long serialVersionUID = 2577897510489017544L;

    /**
     * Outcome of the call; null until set.
     */
    private ErrorType error;

    /**
     * Empty constructor.
     */
    public BaseBean() {
    }

    /**
     * @return the error
     */
    public ErrorType getError() {
        return error;
    }

    /**
     * @param error the error to set
     */
    public void setError(ErrorType error) {
        this.error = error;
    }

}
