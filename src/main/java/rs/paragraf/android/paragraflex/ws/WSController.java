/*
 * Static bridge between the app and the SOAP web service: each public method passes its arguments
 * to a matching WSAdapter call, casts the reply (to SoapObject, or SoapPrimitive for error info),
 * hands it to a WSParser method, and usually copies the parsed data object into an app bean
 * through one of the private builders at the bottom. The class holds no fields, so the methods
 * share no state and need no call order. Every public method turns the checked IOException and
 * XmlPullParserException into its own exception type. Login and error info carry a LoginException
 * type code; the others carry a short string tag.
 */
package rs.paragraf.android.paragraflex.ws;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2clone.serialization.SoapObject;
import org.ksoap2clone.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

import rs.paragraf.android.paragraflex.Lex;
import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.common.data.AccountBean;
import rs.paragraf.android.paragraflex.common.data.ActPartsBean;
import rs.paragraf.android.paragraflex.common.data.AppInfoBean;
import rs.paragraf.android.paragraflex.common.data.BaseBean;
import rs.paragraf.android.paragraflex.common.data.DocumentTypesBean;
import rs.paragraf.android.paragraflex.common.data.RelationBean;
import rs.paragraf.android.paragraflex.common.data.SearchRequestBean;
import rs.paragraf.android.paragraflex.common.data.SearchResultBean;
import rs.paragraf.android.paragraflex.common.data.SessionBean;
import rs.paragraf.android.paragraflex.common.data.UserBean;
import rs.paragraf.android.paragraflex.common.utils.DocumentLevel;
import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.RelationType;
import rs.paragraf.android.paragraflex.ws.exception.AppInfoException;
import rs.paragraf.android.paragraflex.ws.exception.LoginException;
import rs.paragraf.android.paragraflex.ws.exception.LogoutException;
import rs.paragraf.android.paragraflex.ws.exception.RegistrationException;
import rs.paragraf.android.paragraflex.ws.exception.RelationException;
import rs.paragraf.android.paragraflex.ws.exception.SearchException;
import rs.paragraf.android.paragraflex.ws.util.AppInfoData;
import rs.paragraf.android.paragraflex.ws.util.BaseData;
import rs.paragraf.android.paragraflex.ws.util.DocumentTypesData;
import rs.paragraf.android.paragraflex.ws.util.RelationData;
import rs.paragraf.android.paragraflex.ws.util.SearchRequestData;
import rs.paragraf.android.paragraflex.ws.util.SearchResultData;
import rs.paragraf.android.paragraflex.ws.util.SessionData;

/**
 * All members are static, so the class is used without creating an instance.
 */
public class WSController {

    /**
     * Returns the session username and password the service issues for the email address, with the
     * parsed error value copied alongside them. Unlike the search methods, it also catches every
     * other Exception. A reply that is not a SoapObject (ClassCastException) or a runtime failure
     * in the parser therefore also ends as TYPE_UNREACHABLE, after its message is printed to
     * standard output.
     */
    public static SessionBean login(String email)
            throws LoginException {
        try {
            SoapObject obj = (SoapObject)WSAdapter.callLogin(email);
            SessionData data = WSParser.parseLoginResult(obj);
            return getSessionBean(data);
        } catch (IOException e) {
            // The IO message alone decides between an authentication failure and an unreachable
            // service; getIOLoginExcType does the classification.
            throw new LoginException(getIOLoginExcType(e.getMessage()));
        } catch (XmlPullParserException e) {
            throw new LoginException(LoginException.TYPE_UNREACHABLE);
        } catch (Exception e){
            System.out.println("WSController.login() "+e.getMessage());
            throw new LoginException(LoginException.TYPE_UNREACHABLE);
        }
    }

    /**
     * Flattens the request bean into the id-based SearchRequestData the adapter sends: document
     * type, act type and sort type are reduced to their ids, and the level to DocumentLevel's id.
     * The request must have non-null document type, act type and sort type. This mapping runs
     * before the try block, so a null there raises NullPointerException, not SearchException.
     */
    public static SearchResultBean search(SearchRequestBean request)
            throws SearchException {
        SearchRequestData requestData = new SearchRequestData(request.getDocumentType().getId(),
                request.getTitle(), request.getKeywords(),request.isAmendments(),
                DocumentLevel.getLevelId(request.getmDocumentLevel()), request.getmActType().getId(),
                request.getSortType().getId(), request.getLimitFrom(), request.getLimitRange(),
                request.getPublisherYear(), request.getPublisherNumber());
        SearchResultData result;
        // Only the two checked exceptions are translated here and in the search and relation
        // methods below. A ClassCastException from the cast or a runtime error from the parser
        // propagates unchanged.
        try {
            SoapObject obj = (SoapObject)WSAdapter.callSearch(requestData);
            result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SearchException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new SearchException("XMLExc");
        }
    }

    /**
     * Returns a page of recently updated documents of one type, in the same SearchResultBean shape
     * as search. limitFrom, limitRange, sortType and publisher are passed through unchanged.
     */
    public static SearchResultBean getLastUpdated(int documentType, int limitFrom, int limitRange,
                                                  int sortType, String publisher)
                                                    throws  SearchException {
        try {
            SoapObject obj = (SoapObject)WSAdapter.callLastUpdated(documentType, limitFrom,
                    limitRange, sortType, publisher);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SearchException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new SearchException("XMLExc");
        }
    }

    /**
     * Only the error field of the reply survives, through getBaseBean, so success or failure of
     * the logout is read from that field alone.
     */
    public static BaseBean logout(String username) throws LogoutException {
        try {
            SoapObject obj = (SoapObject)WSAdapter.callLogout(username);
            BaseData result = WSParser.parseLogoutResult(obj);
            return getBaseBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new LogoutException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new LogoutException("XMLExc");
        }
    }

    /**
     * Sends the running app version and returns the version, product links and video help link the
     * service reports. The IO tag here is IOExcc, not the IOExc used by search, so a caller
     * matching on the message must use this string.
     */
    public static AppInfoBean getAppInfo(String appVersion) throws  AppInfoException {
        AppInfoData data;
        try {
            SoapObject obj = (SoapObject) WSAdapter.callGetAppInfo(appVersion);
            data = WSParser.parseAppDataResult(obj);
            return getAppBean(data);
        } catch (IOException e) {
            throw new AppInfoException("IOExcc");
        } catch (XmlPullParserException e) {
            throw new AppInfoException("XMLExc");
        }
    }

    /**
     * Reports which relation groups exist for a document, as the list built by getRelationBean.
     * The raw reply is printed to standard output only after parsing succeeds, so a parse failure
     * skips the print.
     */
    public static RelationBean getDocumentRelations(int documentId, int documentType)
            throws RelationException {
        RelationData data;
        try {
            SoapObject obj = (SoapObject) WSAdapter.callGetRelations(documentId, documentType);
            data= WSParser.parseRelationsResult(obj);
            System.out.println(obj.toString());
            return getRelationBean(data);
        } catch (IOException e) {
            throw new RelationException("IOExcc");
        } catch (XmlPullParserException e) {
            throw new RelationException("XMLExc");
        }
    }

    /**
     * This method and the two after it differ only in the WSAdapter call. Each returns a page of
     * documents, selected by limitFrom and limitRange, as a SearchResultBean, and maps errors to
     * RelationException with the IOExc or XMLExc tag.
     */
    public static SearchResultBean getRelationHierarchySuper (int documentId, int limitFrom,
                                                              int limitRange) throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationHierarchySuper(documentId, limitFrom,
                    limitRange);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    public static SearchResultBean getRelationHierarchySub (int documentId, int limitFrom,
                                                                int limitRange) throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationHierarchySub(documentId, limitFrom,
                    limitRange);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    public static SearchResultBean getRelationHistory(int documentId, int limitFrom, int limitRange)
                                                        throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationHistory(documentId, limitFrom, limitRange);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    /**
     * Returns the document types the service lists for this document's relations, as DocumentTypes
     * values; ids without a matching DocumentTypes are dropped by getDocumentTypesBean.
     */
    public static DocumentTypesBean getRelationDocumentsTypes(int documentId, int documentType)
            throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationDocumentsTypes(documentId, documentType);
            DocumentTypesData data = WSParser.parseDocumentsTypes(obj);
            return getDocumentTypesBean(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    public static SearchResultBean getRelationDocumentsForActNode(int documentId, int documentType, int limitFrom,
                                                                int limitRange) throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationDocumentsForActNode(documentId, documentType,
                    limitFrom, limitRange);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    /**
     * Same flow as the act-node query, with an extra nodeType id passed through unchecked to the
     * adapter.
     */
    public static SearchResultBean getRelationDocumentsForOtherNode(int documentId, int documentType,
                                                                    int nodeType, int limitFrom, int limitRange)
                                                                    throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationDocumentsForOtherNode(documentId,
                    documentType, nodeType, limitFrom, limitRange);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    /**
     * The parser builds the ActPartsBean itself, so no private builder runs for this call.
     */
    public static ActPartsBean getRelationActParts(int documentId) throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationActParts(documentId);
            return WSParser.parseActParts(obj);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    /**
     * The actPart text is not sent whole: only the part after the relation_act_part string
     * resource is passed to the adapter. Lex.getContext() must return a context able to resolve
     * that resource.
     */
    public static DocumentTypesBean getRelationActPartsTypes(int documentId, String actPart)
            throws RelationException{
        try {
            // split treats the resource text as a regular expression. For example, actPart made of
            // the resource text followed by 12 splits into an empty string and 12, so 12 is sent.
            // If the text appears twice, only the piece between the two occurrences is sent. If
            // actPart lacks the text, the array has one element and index 1 throws an
            // ArrayIndexOutOfBoundsException that no catch here handles.
            SoapObject obj = (SoapObject)WSAdapter.callRelationActPartsTypes(documentId,
                    actPart.split(Lex.getContext().getResources().
                            getString(R.string.relation_act_part))[1]);
            DocumentTypesData data = WSParser.parseDocumentsTypes(obj);
            return getDocumentTypesBean(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    /**
     * Uses the same split of actPart as getRelationActPartsTypes, so the relation_act_part text
     * must occur in actPart here too.
     */
    public static SearchResultBean getRelationActPartsDocuments(int documentId, int nodeType,
                                                            String actPart, int limitFrom, int limitRange)
        throws RelationException{
        try {
            SoapObject obj = (SoapObject)WSAdapter.callRelationActPartsDocuments(documentId, nodeType,
                    actPart.split(Lex.getContext().getResources().
                            getString(R.string.relation_act_part))[1], limitFrom, limitRange);
            SearchResultData result = WSParser.parseSearchResult(obj);
            return getSearchResultBean(result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RelationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RelationException("XMLExc");
        }
    }

    /**
     * This and the following account methods also catch every other Exception, including a reply
     * that is not a SoapObject, and report it as RegistrationException with the tag UNREACHABLE.
     * The password change reply is reduced to its error field.
     */
    public static BaseBean changePassword(String oldPassword, String newPassword)
            throws RegistrationException{
        try {
            SoapObject soapObject = (SoapObject) WSAdapter.callChangePassword(oldPassword, newPassword);
            return getBaseBean(WSParser.parseChangePasswordResult(soapObject));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RegistrationException("IOExc");
        } catch (XmlPullParserException e){
            throw new RegistrationException("XMLExc");
        } catch (Exception e){
            throw new RegistrationException("UNREACHABLE");
        }
    }

    /**
     * Returns the parser's UserBean directly instead of building a bean here; the email address is
     * passed to callLostPassword.
     */
    public static UserBean renewPassword(String emailAddress) throws RegistrationException{
        try {
            SoapObject soapObject = (SoapObject)WSAdapter.callLostPassword(emailAddress);
            return WSParser.parseLostPasswordResult(soapObject);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RegistrationException("IOExc");
        } catch (XmlPullParserException e) {
            throw new RegistrationException("XMLExc");
        } catch (Exception e){
            throw new RegistrationException("UNREACHABLE");
        }
    }

    /**
     * Has no parameters, so the account to query is not chosen in this method; the parser's
     * AccountBean is returned as is.
     */
    public static AccountBean getAccountInfo() throws RegistrationException{
        try {
            SoapObject soapObject = (SoapObject) WSAdapter.callAccountInfo();
            return WSParser.parseAccountInfoResult(soapObject);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RegistrationException("IOExc");
        } catch (XmlPullParserException e) {
            throw new RegistrationException("XMLExc");
        } catch (Exception e){
            throw new RegistrationException("UNREACHABLE");
        }
    }

    /**
     * Registration replies are read with parseChangePasswordResult, the same parser changePassword
     * uses, and reduced to their error field.
     */
    public static BaseBean register(boolean social) throws RegistrationException{
        try {
            SoapObject soapObject = (SoapObject) WSAdapter.callRegister(social);
            return getBaseBean(WSParser.parseChangePasswordResult(soapObject));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RegistrationException("IOExc");
        } catch (XmlPullParserException e){
            e.printStackTrace();
            throw new RegistrationException("XMLExc");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RegistrationException("UNREACHABLE");
        }
    }

    /**
     * Sends the full name and email, then reads the reply with the same parser and error-only bean
     * as register.
     */
    public static BaseBean registerSocialUser(String fullName, String email)
            throws RegistrationException{
        try {
            SoapObject soapObject = (SoapObject) WSAdapter.callRegisterSocialUser(fullName, email);
            return getBaseBean(WSParser.parseChangePasswordResult(soapObject));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RegistrationException("IOExc");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RegistrationException("XMLExc");
        } catch (Exception e){
            e.printStackTrace();
            throw new RegistrationException("UNREACHABLE");
        }
    }

    /**
     * Expects a bare primitive value rather than a structured object and returns its string form.
     * A reply of another type fails the cast and a null reply fails on toString; both are caught
     * by the generic handler and reported as TYPE_UNREACHABLE. IO errors are classified the same
     * way as in login.
     */
    public static String getErrorInfo(String username) throws LoginException{
        try {
            SoapPrimitive soapPrim = (SoapPrimitive)WSAdapter.callErrorInfo(username);
            return soapPrim.toString();
        } catch (IOException e) {
            e.printStackTrace();
            throw new LoginException(getIOLoginExcType(e.getMessage()));
        } catch (XmlPullParserException e) {
            throw new LoginException(LoginException.TYPE_UNREACHABLE);
        } catch (Exception e){
            e.printStackTrace();
            throw new LoginException(LoginException.TYPE_UNREACHABLE);
        }
    }

    /**
     * Copies three values: the error, the session password and the session username.
     */
    private static SessionBean getSessionBean(SessionData sessionData){
        SessionBean sessionBean = new SessionBean();
        sessionBean.setError(sessionData.getError());
        sessionBean.setSessionPassword(sessionData.getSessionPassword());
        sessionBean.setSessionUsername(sessionData.getSessionUsername());
        return sessionBean;
    }

    /**
     * Shared by every method that returns a SearchResultBean; the docs list is handed over as
     * returned by getDocs, together with the total count and the error.
     */
    private static SearchResultBean getSearchResultBean(SearchResultData dataResult){
        SearchResultBean resultBean = new SearchResultBean();
        resultBean.setError(dataResult.getError());
        resultBean.setCount(dataResult.getCount());
        resultBean.setDocs(dataResult.getDocs());
        return resultBean;
    }

    private static BaseBean getBaseBean(BaseData baseData){
        BaseBean baseBean = new BaseBean();
        baseBean.setError(baseData.getError());
        return baseBean;
    }

    /**
     * Copies the error, version, two product links and the video help link into a new AppInfoBean.
     */
    private static AppInfoBean getAppBean(AppInfoData data){
        AppInfoBean bean = new AppInfoBean();
        bean.setError(data.getError());
        bean.setVersion(data.getVersion());
        bean.setProductUri(data.getProductUri());
        bean.setAltProductUri(data.getAltProductUri());
        bean.setVideoHelpSearchUri(data.getVideoHelpSearchUri());
        return bean;
    }

    /**
     * Builds the relation-type list in a fixed order (hierarchy, history, documents, act parts)
     * from the four flags. For example, a reply flagging only history and act parts gives
     * [TYPE_HISTORY, TYPE_ACT_PARTS]; one flagging none gives an empty list, not null.
     */
    private static RelationBean getRelationBean(RelationData data){
        RelationBean bean = new RelationBean();
        List<RelationType> types = new ArrayList<>();
        if(data.isHierarchyRelated()) types.add(RelationType.TYPE_HIERARCHY);
        if(data.isHistoryRelated()) types.add(RelationType.TYPE_HISTORY);
        if(data.isDocumentsRelated()) types.add(RelationType.TYPE_DOCUMENTS);
        if(data.isActPartsRelated()) types.add(RelationType.TYPE_ACT_PARTS);
        bean.setTypes(types);
        return bean;
    }

    /**
     * Maps each numeric type id through DocumentTypes.getDocumentType, keeping the reply's order
     * and skipping ids it maps to null. Three ids with one unknown give a list of two.
     */
    private static DocumentTypesBean getDocumentTypesBean(DocumentTypesData data){
        DocumentTypesBean bean = new DocumentTypesBean();
        List<DocumentTypes> types = new ArrayList<>();
        for (int t : data.getTypes()){
            DocumentTypes type = DocumentTypes.getDocumentType(t);
            if (type != null) types.add(type);
        }
        bean.setTypes(types);
        return bean;
    }

    // 1 when the IO error message carries an HTTP 401 status code, otherwise 0
    private static int getIOLoginExcType(String message){
        // matches requires the whole message to fit the pattern: exactly 16 characters, the last
        // three of them digits; after that, 401 must appear somewhere in it. A 16-character
        // message ending in 401 yields TYPE_AUTH_FAILED. A null message, or one of any other
        // length, yields TYPE_UNREACHABLE even if it contains 401.
        String pattern = ".{13}\\d{3}";
        if(message!= null && message.matches(pattern) && message.contains("401"))
            return LoginException.TYPE_AUTH_FAILED;
        else return LoginException.TYPE_UNREACHABLE;
    }
}
