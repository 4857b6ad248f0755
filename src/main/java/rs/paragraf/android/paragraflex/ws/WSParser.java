/*
 * Turns web-service SOAP responses into the app's result beans. Each static parser takes one
 * SoapObject and treats a null result, or one carrying an "error" property, as a failure;
 * otherwise it copies named properties into a fresh bean. Failures are reported by putting an
 * ErrorType constant on the bean, often after setting a message on that shared constant. Because
 * the constant is shared, the last parser to set a message decides what every holder of that
 * constant later reads. Only the search, document-type and act-part parsers walk properties by
 * index; the rest read fixed property names.
 */
package rs.paragraf.android.paragraflex.ws;

import java.util.ArrayList;

import org.ksoap2clone.serialization.SoapObject;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AccountBean;
import rs.paragraf.android.paragraflex.common.data.ActPartsBean;
import rs.paragraf.android.paragraflex.common.data.DocumentBean;
import rs.paragraf.android.paragraflex.common.data.UserBean;
import rs.paragraf.android.paragraflex.common.utils.ErrorType;
import rs.paragraf.android.paragraflex.ws.util.AppInfoData;
import rs.paragraf.android.paragraflex.ws.util.BaseData;
import rs.paragraf.android.paragraflex.ws.util.DocumentTypesData;
import rs.paragraf.android.paragraflex.ws.util.RelationData;
import rs.paragraf.android.paragraflex.ws.util.SearchResultData;
import rs.paragraf.android.paragraflex.ws.util.SessionData;

/**
 * This class is used for parsing data from WS Response.
 * 
 */
public class WSParser {

    /**
     * Builds account details. A null or error response yields REGISTRATION, and success copies
     * four string fields.
     */
    static AccountBean parseAccountInfoResult(SoapObject result) {
        AccountBean accountBean = new AccountBean();
        if (result == null || result.hasProperty("error")) {
            // The message is stored on the shared REGISTRATION constant, so it replaces whatever
            // text another parser left there.
            ErrorType.REGISTRATION.setMessage("Wrong usernam/password");
            accountBean.setError(ErrorType.REGISTRATION);
        } else {
            accountBean.setError(ErrorType.NO_ERROR);
            accountBean.setAccountInfo(result.getPropertySafelyAsString("accountInfo"));
            accountBean.setEmail(result.getPropertySafelyAsString("email"));
            accountBean.setPhone(result.getPropertySafelyAsString("phone"));
            accountBean.setName(result.getPropertySafelyAsString("name"));
        }
        return accountBean;
    }

    /**
     * Builds login session credentials; unlike the other parsers, the error kind comes from the
     * server's own error value when one is present.
     */
    static SessionData parseLoginResult(SoapObject result) {
        SessionData data = new SessionData();
        if (result == null || result.hasProperty("error")) {
            ErrorType.LOGIN.setMessage("Wrong usernam/password");
            // A null result has no error text to read, so the generic LOGIN constant is used.
            if (result == null) {
                data.setError(ErrorType.LOGIN);
            } else {
                // The server's error string is looked up by constant name in ErrorType; the
                // message set above only applies when that name is LOGIN.
                String errorType = result.getPropertySafelyAsString("error");
                data.setError(ErrorType.valueOf(errorType));
            }
        } else {
            data.setError(ErrorType.NO_ERROR);
            data.setSessionPassword(result.getPropertySafelyAsString("sessionPassword"));
            data.setSessionUsername(result.getPropertySafelyAsString("sessionUsername"));

        }

        return data;

    }

    /**
     * Builds the search result list. The first top-level property is skipped and every later one
     * is read as one document.
     */
    static SearchResultData parseSearchResult(SoapObject result) {
        SearchResultData data = new SearchResultData();
        if (result == null || result.hasProperty("error")) {
            ErrorType.SEARCH.setMessage("No search results");
            data.setError(ErrorType.SEARCH);
        } else {
            data.setError(ErrorType.NO_ERROR);
            // Counts all top-level properties, including the one at index 0 that the loop below
            // skips.
            int size = result.getPropertyCount();

            // The total count is optional; a non-numeric value leaves the count unset.
            if (result.hasProperty("count")) {
                try {
                    data.setCount(Integer.parseInt(result.getPropertyAsString("count")));
                } catch (NumberFormatException ex) {

                }
            }
            // Capacity is the full property count, while at most size - 1 beans are added.
            ArrayList<DocumentBean> documents = new ArrayList<DocumentBean>(size);

            // Starting at 1 skips property 0; with 4 properties, indexes 1 to 3 give 3 documents.
            for (int i = 1; i < size; i++) {
                // Every property after the first must be a nested SoapObject for this cast to
                // succeed.
                SoapObject document = (SoapObject) result.getProperty(i);
                DocumentBean documentBean = new DocumentBean();
                // Fields are copied only when present. An unparseable id, type or style leaves the
                // bean's default value in place.
                if (document.hasProperty("id")) {
                    try {
                        documentBean.setId(Integer.parseInt(document.getPropertyAsString("id")));
                    } catch (NumberFormatException ex) {

                    }
                }
                if (document.hasProperty("title")) {
                    documentBean.setTitle((document.getPropertyAsString("title")));
                }
                if (document.hasProperty("type")) {
                    try {
                        documentBean.setType(Integer.parseInt(document.getPropertyAsString("type")));
                    } catch (NumberFormatException ex) {

                    }
                }

                if (document.hasProperty("scope")) {
                    try {
                        documentBean.setScope((document.getPropertyAsString("scope")));
                    }

                    catch (NumberFormatException ex) {

                    }
                }

                if (document.hasProperty("url")) {
                    documentBean.setUrl((document.getPropertyAsString("url")));
                }
                if (document.hasProperty("urlAlt")) {
                    documentBean.setUrlAlt((document.getPropertyAsString("urlAlt")));
                }
                if (document.hasProperty("remarkUrl")) {
                    documentBean.setRemarkUrl((document.getPropertyAsString("remarkUrl")));
                }
                if (document.hasProperty("remarkUrlAlt")) {
                    documentBean.setRemarkUrlAlt((document.getPropertyAsString("remarkUrlAlt")));
                }
                if (document.hasProperty("aboutUrl")) {
                    documentBean.setAboutUrl((document.getPropertyAsString("aboutUrl")));
                }
                if (document.hasProperty("aboutUrlAlt")) {
                    documentBean.setAboutUrlAlt((document.getPropertyAsString("aboutUrlAlt")));
                }
                if (document.hasProperty("aboutActUrl")) {
                    documentBean.setAboutActUrl((document.getPropertyAsString("aboutActUrl")));
                }
                if (document.hasProperty("aboutActUrlAlt")) {
                    documentBean.setAboutActUrlAlt((document.getPropertyAsString("aboutActUrlAlt")));
                }
                if (document.hasProperty("markedUrl")) {
                    documentBean.setMarkedUrl((document.getPropertyAsString("markedUrl")));
                }
                if (document.hasProperty("markedUrlAlt")) {
                    documentBean.setMarkedUrlAlt((document.getPropertyAsString("markedUrlAlt")));
                }
                if (document.hasProperty("correctionUrl")) {
                    documentBean.setCorrectionUrl((document.getPropertyAsString("correctionUrl")));
                }
                if (document.hasProperty("correctionUrlAlt")) {
                    documentBean.setCorrectionUrlAlt((document.getPropertyAsString("correctionUrlAlt")));
                }

                if (document.hasProperty("date")) {
                    documentBean.setDate(document.getPropertyAsString("date"));
                }

                // Like id and type, an unparseable style leaves the bean's default value in place.
                if (document.hasProperty("style")) {
                    try {
                        documentBean.setStyle(Integer.parseInt(document.getPropertyAsString("style")));
                    } catch (NumberFormatException ex) {

                    }
                }

                // One bean is added per property, even when none of its fields were present.
                documents.add(documentBean);

            }

            data.setDocs(documents);
        }

        return data;

    }

    /**
     * Reads every top-level property as an integer document type code, in response order.
     */
    static DocumentTypesData parseDocumentsTypes(SoapObject result) {
        DocumentTypesData data = new DocumentTypesData();
        if (result == null || result.hasProperty("error")) {
            ErrorType.RELATION.setMessage("Can not load type");
            data.setError(ErrorType.RELATION);

        } else {
            data.setError(ErrorType.NO_ERROR);
            int size = result.getPropertyCount();
            int[] types = new int[size];
            for (int i = 0; i < size; i++) {
                // Unlike the search fields, a non-numeric entry here is not caught, so
                // NumberFormatException leaves this method.
                types[i] = Integer.parseInt(result.getPropertyAsString(i));
            }
            data.setTypes(types);

        }
        return data;
    }

    /**
     * On failure marks the bean LOGOUT; the message blames an unknown username.
     */
    static BaseData parseLogoutResult(SoapObject result) {
        BaseData data = new BaseData();
        if (result == null || result.hasProperty("error")) {
            ErrorType.LOGOUT.setMessage("Username does not exist");
            data.setError(ErrorType.LOGOUT);

        }

        // On success no error is assigned, so the bean keeps whatever default BaseData holds.
        return data;

    }

    /**
     * Builds the lost-password result, copying only the email on success.
     */
    static UserBean parseLostPasswordResult(SoapObject result) {
        UserBean bean = new UserBean();

        if (result == null || result.hasProperty("error")) {
            ErrorType.REGISTRATION.setMessage("Wrong username/password");
            bean.setError(ErrorType.REGISTRATION);
        } else {
            bean.setError(ErrorType.NO_ERROR);
            bean.setEmail(result.getPropertySafelyAsString("email"));
        }

        return bean;
    }

    /**
     * Sets no message, so REGISTRATION carries whichever text another parser last stored on it.
     */
    static BaseData parseRegistrationResult(SoapObject result) {
        BaseData bean = new BaseData();
        if (result == null || result.hasProperty("error")) {
            bean.setError(ErrorType.REGISTRATION);
        } else {
            bean.setError(ErrorType.NO_ERROR);
        }
        return bean;
    }

    /**
     * Builds application info, where a null result, not an error property, is what marks the load
     * as failed.
     */
    static AppInfoData parseAppDataResult(SoapObject result) {
        AppInfoData data = new AppInfoData();

        if (result != null) {
            // These fields are copied before the error check, so they are filled even when the
            // response carries an error.
            data.setVersion(result.getPropertySafelyAsString("version"));
            data.setProductUri(result.getPropertySafelyAsString("productUri"));
            data.setAltProductUri(result.getPropertySafelyAsString("altProductUri"));
            data.setVideoHelpSearchUri(result.getPropertySafelyAsString("videoHelpSearchUri"));

            if (result.hasProperty("error")) {

                // The error value is matched against the NOT_SUPPORTED name ignoring case; any
                // other error value leaves the bean's error unset.
                if (ErrorType.NOT_SUPPORTED.toString().equalsIgnoreCase(
                        result.getPropertySafelyAsString("error"))) {

                    ErrorType.NOT_SUPPORTED.setMessage("Not supported");
                    data.setError(ErrorType.NOT_SUPPORTED);
                }

            } else {
                data.setError(ErrorType.NO_ERROR);
            }

        } else {
            ErrorType.APP_DATA.setMessage("Info not loaded");
            data.setError(ErrorType.APP_DATA);

        }
        return data;

    }

    /**
     * Handled the same way as registration: any error maps to REGISTRATION, with no message set
     * here.
     */
    static BaseData parseChangePasswordResult(SoapObject result) {
        BaseData data = new BaseData();

        if (result == null || result.hasProperty("error")) {
            data.setError(ErrorType.REGISTRATION);
        } else {
            data.setError(ErrorType.NO_ERROR);
        }
        return data;
    }

    /**
     * Reads which kinds of related material exist for a document as four flags.
     */
    static RelationData parseRelationsResult(SoapObject result) {
        RelationData data = new RelationData();

        if (result == null || result.hasProperty("error")) {
            ErrorType.RELATION.setMessage("Can not fetch relation types");
            data.setError(ErrorType.RELATION);

        } else {
            data.setError(ErrorType.NO_ERROR);

            // Boolean.valueOf yields true only for "true" in any letter case; any other value,
            // including a missing one, gives false.
            data.setHierarchyRelated(Boolean.valueOf(result
                    .getPropertySafelyAsString("hierarchyRelated")));
            data.setHistoryRelated(Boolean
                    .valueOf(result.getPropertySafelyAsString("historyRelated")));
            data.setDocumentsRelated(Boolean.valueOf(result
                    .getPropertySafelyAsString("documentsRelated")));
            data.setActPartsRelated(Boolean.valueOf(result
                    .getPropertySafelyAsString("actPartsRelated")));
        }

        return data;
    }

    /**
     * Builds act part labels, one per top-level property, in response order.
     */
    static ActPartsBean parseActParts(SoapObject result) {
        ActPartsBean bean = new ActPartsBean();
        if (result == null || result.hasProperty("error")) {
            ErrorType.RELATION.setMessage("Can not load act parts");
            bean.setError(ErrorType.RELATION);

        } else {
            bean.setError(ErrorType.NO_ERROR);
            int size = result.getPropertyCount();
            String[] actParts = new String[size];
            for (int i = 0; i < size; i++) {
                // Each label is the localized relation_act_part string followed by the raw value,
                // so prefix P and value "12" give "P12"; this needs Lex to supply a Context.
                actParts[i] = Lex.getContext().getResources()
                        .getString(R.string.relation_act_part)
                        + result.getPropertyAsString(i);
            }
            bean.setActParts(actParts);

        }

        return bean;
    }

}
