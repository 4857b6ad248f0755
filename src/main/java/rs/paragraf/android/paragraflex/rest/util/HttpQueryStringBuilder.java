package rs.paragraf.android.paragraflex.rest.util;

/**
 * Builds query strings that repeat one parameter name.
 */
public class HttpQueryStringBuilder {

    /**
     * For example name "ids" and values [1, 2] give "?ids=1&ids=2". No values give "".
     *
     * @param name parameter name
     * @param values parameter values, one pair each
     * @return the query string with its leading '?', or an empty string
     */
    public static String buildQuery(String name, Integer[] values) {
        StringBuilder query = new StringBuilder();
        for (Integer value : values) {
            query.append(query.length() == 0 ? '?' : '&')
                .append(name).append('=').append(value);
        }
        return query.toString();
    }
}
