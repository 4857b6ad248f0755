/*
 * Static helpers that call a remote SOAP service, one wrapper per operation, all funnelling into
 * callWSMethod. Each wrapper builds one PropertyInfo per argument, named arg0, arg1 and so on in
 * call order, and picks either the plain WSDL path or the WSDL_SECURE path. callWSMethod then
 * wraps the arguments in a SoapObject under NAMESPACE and sends it in a SOAP 1.1 envelope to the
 * server domain plus that path. It reads Basic auth credentials from Preferences on every call, so
 * those must be stored before any request. Transport and parsing errors are not caught here; they
 * reach the caller as IOException or XmlPullParserException.
 */
package rs.paragraf.android.paragraflex.ws;

import java.io.IOException;

import org.ksoap2.transport.HttpTransportSEBasicAuth;
import org.ksoap2clone.serialization.PropertyInfo;
import org.ksoap2clone.serialization.SoapObject;
import org.ksoap2clone.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.ws.util.SearchRequestData;

/**
 * Never instantiated in the shown code; every member is static and the call helpers are
 * package-private, so only classes in this package can send requests.
 */
public class WSAdapter {
    /**
     * Appended to the server domain URL by callWSMethod. Used by callErrorInfo, the deprecated
     * two-argument callLogin, callLostPassword, callRegister and callRegisterSocialUser.
     */
    private static final String WSDL = "/webservice/lex?WSDL";
    /**
     * Used by every other wrapper in this class. Whichever path is chosen, callWSMethod still
     * attaches the Preferences credentials.
     */
    private static final String WSDL_SECURE = "/webservice/lexsecure?WSDL";

    /**
     * Serves twice: as the namespace of the request element and as the prefix of the SOAPAction
     * header built in callWSMethod.
     */
    public static final String NAMESPACE = "http://ws.web.lex.ee.paragraf.rs/";

    // Login error message
    public static final String METHOD_ERROR_INFO = "getLoginErrorMessage";

    // Get info about the app (AppInfo)
    public static final String METHOD_APP_INFO = "getAndroidAppInfo";

    // Account info
    public static final String METHOD_ACCOUNT_INFO = "getAccountInfo";

    // Change password
    public static final String METHOD_CHANGE_PASSWORD = "changePassword";

    // Last updated documents
    public static final String METHOD_LAST_UPDATED = "getLastUpdated";

    // User access
    public static final String METHOD_LOGIN = "login";
    /**
     * Each METHOD_ value is used verbatim as the request element name and, appended to NAMESPACE,
     * as the SOAPAction. Renaming one breaks that operation unless the server operation is renamed
     * too.
     */
    public static final String METHOD_LOGOUT = "logout";
    /**
     * Sent over the plain path with only the username as arg0.
     */
    public static final String METHOD_LOST_PASSWORD = "lostPassword";
    /**
     * Sent over the plain path with a single boolean argument.
     */
    public static final String METHOD_REGISTER = "register";
    /**
     * Sent over the plain path with name as arg0 and email as arg1.
     */
    public static final String METHOD_REGISTER_SOCIAL_USER = "registerSocialUser";

    // Search documents given filter
    public static final String METHOD_SEARCH = "search";

    // Get existence info of all types of relations for document
    public static final String METHOD_RELATION = "getRelations";

    // RELATIONS BETWEEN Acts Hierarchy
    public static final String METHOD_RELATION_HIERARCHY_SUPER = "getSuperHierarchyRelation";
    /**
     * Takes the same three integer arguments as the super hierarchy call; only this operation name
     * differs.
     */
    public static final String METHOD_RELATION_HIERARCHY_SUB = "getSubHierarchyRelation";

    // RELATIONS BETWEEN History
    public static final String METHOD_RELATION_HISTORY = "getHistoryRelation";

    // RELATIONS BETWEEN Documents
    public static final String METHOD_RELATION_DOCUMENTS_TYPES = "getDocumentsRelationTypes";
    /**
     * Takes four integer arguments: act id, document type and the two limit values.
     */
    public static final String METHOD_RELATION_DOCUMENTS_ACT_NODE = "getDocumentsRelationForAct";
    /**
     * Takes five integer arguments. The extra node type sits at arg2 and shifts the limit values
     * to arg3 and arg4.
     */
    public static final String METHOD_RELATION_DOCUMENTS_OTHER_NODE = "getDocumentsRelationForOther";

    // RELATIONS BETWEEN ActParts
    public static final String METHOD_RELATION_ACTPARTS_ACTPARTS = "getActParts";
    /**
     * Takes the act id plus a string node id.
     */
    public static final String METHOD_RELATION_ACTPARTS_TYPES = "getActPartsRelationTypes";
    /**
     * Mixes integer and string arguments; see callRelationActPartsDocuments for their positions.
     */
    public static final String METHOD_RELATION_ACTPARTS_DOCUMENTS = "getActPartsRelationDocuments";

    //Get account info
    static Object callAccountInfo() throws IOException, XmlPullParserException {
        // An empty array rather than null, so the request element has no children. Both cases add
        // nothing in callWSMethod.
        return callWSMethod(METHOD_ACCOUNT_INFO, new PropertyInfo[]{}, WSDL_SECURE);
    }

    /**
     * The server tells the two passwords apart only by position, old as arg0 and new as arg1, so
     * swapping them swaps their meaning. Preferences is not updated here, so later calls keep
     * sending whatever password Preferences holds until the caller stores the new one.
     */
    static Object callChangePassword(String oldPass, String newPass) throws IOException, XmlPullParserException {
        PropertyInfo pOldPass = new PropertyInfo();
        pOldPass.setName("arg0");
        pOldPass.setValue(oldPass);
        pOldPass.setType(PropertyInfo.STRING_CLASS);

        PropertyInfo pNewPass = new PropertyInfo();
        pNewPass.setName("arg1");
        pNewPass.setValue(newPass);
        pNewPass.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_CHANGE_PASSWORD, new PropertyInfo[]{pOldPass, pNewPass}, WSDL_SECURE);
    }

    /**
     * Goes over the plain path with only the username as arg0.
     */
    static Object callErrorInfo(String username) throws IOException, XmlPullParserException {
        PropertyInfo pUsername = new PropertyInfo();
        pUsername.setName("arg0");
        pUsername.setValue(username);
        pUsername.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_ERROR_INFO, new PropertyInfo[]{pUsername}, WSDL);
    }

    //Get application info
    static Object callGetAppInfo(String version) throws IOException, XmlPullParserException {
        // The version string is sent unchanged as arg0 over the secure path.
        PropertyInfo pVersion = new PropertyInfo();
        pVersion.setName("arg0");
        pVersion.setValue(version);
        pVersion.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_APP_INFO, new PropertyInfo[]{pVersion}, WSDL_SECURE);
    }

    /**
     * The four integers go as arg0 to arg3 in parameter order, and filterDate goes last as a
     * string. No formatting or range check is done here. For example, (0, 20, 1, 2, d) is sent as
     * arg0=0, arg1=20, arg2=1, arg3=2, arg4=d.
     */
    static Object callLastUpdated(int limitFrom, int limitRange, int sortType, int filterType, String filterDate) throws IOException, XmlPullParserException {
        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg0");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg1");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pSortType = new PropertyInfo();
        pSortType.setName("arg2");
        pSortType.setValue(sortType);
        pSortType.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pFilterType = new PropertyInfo();
        pFilterType.setName("arg3");
        pFilterType.setValue(filterType);
        pFilterType.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pFilterDate = new PropertyInfo();
        pFilterDate.setName("arg4");
        pFilterDate.setValue(filterDate);
        pFilterDate.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_LAST_UPDATED, new PropertyInfo[]{pLimitFrom, pLimitRange, pSortType, pFilterType, pFilterDate}, WSDL_SECURE);
    }

    //Login User Access Web Service With Password (Depricated!)
    @Deprecated
    static Object callLogin(String username, String password) throws IOException, XmlPullParserException {
        // This overload puts the password in the request body as arg1 and uses the plain path. The
        // Basic auth header from Preferences is still attached as well.
        PropertyInfo pUsername = new PropertyInfo();
        pUsername.setName("arg0");
        pUsername.setValue(username);
        pUsername.setType(PropertyInfo.STRING_CLASS);

        PropertyInfo pPassword = new PropertyInfo();
        pPassword.setName("arg1");
        pPassword.setValue(password);
        pPassword.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_LOGIN, new PropertyInfo[]{pUsername, pPassword}, WSDL);
    }

    //User Access Web Service login method
    static Object callLogin(String username) throws IOException, XmlPullParserException {
        // Only the username travels in the body. Authentication for this secure call rests on the
        // Basic auth header that callWSMethod builds from Preferences.
        PropertyInfo pUsername = new PropertyInfo();
        pUsername.setName("arg0");
        pUsername.setValue(username);
        pUsername.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_LOGIN, new PropertyInfo[]{pUsername}, WSDL_SECURE);
    }

    /**
     * The whole request object is passed as arg0, with its own class as the declared type. How its
     * fields reach the XML depends on SearchRequestData and the serialization library, not on this
     * method.
     */
    static Object callSearch(SearchRequestData request) throws IOException, XmlPullParserException {
        PropertyInfo pRequest = new PropertyInfo();
        pRequest.setName("arg0");
        pRequest.setValue(request);
        pRequest.setType(SearchRequestData.class);

        return callWSMethod(METHOD_SEARCH, new PropertyInfo[]{pRequest}, WSDL_SECURE);
    }

    //Logout User Access Web Service
    static Object callLogout(String username) throws IOException, XmlPullParserException {
        // Goes over the secure path, so the stored credentials must still be valid when logging
        // out.
        PropertyInfo pUsername = new PropertyInfo();
        pUsername.setName("arg0");
        pUsername.setValue(username);
        pUsername.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_LOGOUT, new PropertyInfo[]{pUsername}, WSDL_SECURE);
    }

    /**
     * Goes over the plain path with only the username.
     */
    static Object callLostPassword(String username) throws IOException, XmlPullParserException {
        PropertyInfo pUsername = new PropertyInfo();
        pUsername.setName("arg0");
        pUsername.setValue(username);
        pUsername.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_LOST_PASSWORD, new PropertyInfo[]{pUsername}, WSDL);
    }

    /**
     * The flag is sent as arg0 with the boolean type, over the plain path.
     */
    static Object callRegister(boolean social) throws IOException, XmlPullParserException {
        PropertyInfo pSocial = new PropertyInfo();
        pSocial.setName("arg0");
        pSocial.setValue(social);
        pSocial.setType(PropertyInfo.BOOLEAN_CLASS);

        return callWSMethod(METHOD_REGISTER, new PropertyInfo[]{pSocial}, WSDL);
    }

    /**
     * Name must stay at arg0 and email at arg1 to match the server's positional parameters.
     */
    static Object callRegisterSocialUser(String name, String email) throws IOException, XmlPullParserException {
        PropertyInfo pName = new PropertyInfo();
        pName.setName("arg0");
        pName.setValue(name);
        pName.setType(PropertyInfo.STRING_CLASS);

        PropertyInfo pEmail = new PropertyInfo();
        pEmail.setName("arg1");
        pEmail.setValue(email);
        pEmail.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_REGISTER_SOCIAL_USER, new PropertyInfo[]{pName, pEmail}, WSDL);
    }

    /**
     * Sends the same two integers as callRelationDocumentsTypes; only the operation name differs.
     */
    static Object callGetRelations(int actId, int docType) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pDocType = new PropertyInfo();
        pDocType.setName("arg1");
        pDocType.setValue(docType);
        pDocType.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION, new PropertyInfo[]{pActId, pDocType}, WSDL_SECURE);
    }

    /**
     * trueActId fills arg0, the same slot the other relation calls use for actId. The limit values
     * are passed through unchanged, for example (7, 0, 20) gives arg0=7, arg1=0, arg2=20.
     */
    static Object callRelationHierarchySuper(int trueActId, int limitFrom, int limitRange) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(trueActId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg1");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg2");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_HIERARCHY_SUPER, new PropertyInfo[]{pActId, pLimitFrom, pLimitRange}, WSDL_SECURE);
    }

    /**
     * Builds exactly the same argument layout as callRelationHierarchySuper and differs only in
     * the operation it names.
     */
    static Object callRelationHierarchySub(int trueActId, int limitFrom, int limitRange) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(trueActId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg1");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg2");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_HIERARCHY_SUB, new PropertyInfo[]{pActId, pLimitFrom, pLimitRange}, WSDL_SECURE);
    }

    /**
     * Uses the same three-integer layout as the hierarchy calls.
     */
    static Object callRelationHistory(int actId, int limitFrom, int limitRange) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg1");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg2");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_HISTORY, new PropertyInfo[]{pActId, pLimitFrom, pLimitRange}, WSDL_SECURE);
    }

    /**
     * Builds the same arguments as callGetRelations but names the document-relation types
     * operation.
     */
    static Object callRelationDocumentsTypes(int actId, int docType) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pDocType = new PropertyInfo();
        pDocType.setName("arg1");
        pDocType.setValue(docType);
        pDocType.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_DOCUMENTS_TYPES, new PropertyInfo[]{pActId, pDocType}, WSDL_SECURE);
    }

    /**
     * The limit values sit at arg2 and arg3 here, one slot earlier than in
     * callRelationDocumentsForOtherNode.
     */
    static Object callRelationDocumentsForActNode(int actId, int docType, int limitFrom, int limitRange) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pDocType = new PropertyInfo();
        pDocType.setName("arg1");
        pDocType.setValue(docType);
        pDocType.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg2");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg3");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_DOCUMENTS_ACT_NODE, new PropertyInfo[]{pActId, pDocType, pLimitFrom, pLimitRange}, WSDL_SECURE);
    }

    /**
     * Five positional arguments, arg0 to arg4: actId, docType, nodeType, limitFrom, limitRange.
     * nodeType is an int here.
     */
    static Object callRelationDocumentsForOtherNode(int actId, int docType, int nodeType, int limitFrom, int limitRange) throws IOException, XmlPullParserException {
        // Because nodeType occupies arg2, limitFrom and limitRange move to arg3 and arg4. Copying
        // argument names from the act-node variant would misplace them.
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pDocType = new PropertyInfo();
        pDocType.setName("arg1");
        pDocType.setValue(docType);
        pDocType.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pNodeType = new PropertyInfo();
        pNodeType.setName("arg2");
        pNodeType.setValue(nodeType);
        pNodeType.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg3");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg4");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_DOCUMENTS_OTHER_NODE, new PropertyInfo[]{pActId, pDocType, pNodeType, pLimitFrom, pLimitRange}, WSDL_SECURE);
    }

    /**
     * Sends only the act id as arg0.
     */
    static Object callRelationActParts(int actId) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_ACTPARTS_ACTPARTS, new PropertyInfo[]{pActId}, WSDL_SECURE);
    }

    /**
     * nodeId is a string here and in callRelationActPartsDocuments, while the node argument of
     * callRelationDocumentsForOtherNode is an int. Each PropertyInfo type has to stay as it is for
     * its own operation.
     */
    static Object callRelationActPartsTypes(int actId, String nodeId) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pNodeId = new PropertyInfo();
        pNodeId.setName("arg1");
        pNodeId.setValue(nodeId);
        pNodeId.setType(PropertyInfo.STRING_CLASS);

        return callWSMethod(METHOD_RELATION_ACTPARTS_TYPES, new PropertyInfo[]{pActId, pNodeId}, WSDL_SECURE);
    }

    /**
     * nodeType goes as an integer at arg1 and nodeId as a string at arg2. Each setType call must
     * match its value, or the argument is written with the wrong type.
     */
    static Object callRelationActPartsDocuments(int actId, int nodeType, String nodeId, int limitFrom, int limitRange) throws IOException, XmlPullParserException {
        PropertyInfo pActId = new PropertyInfo();
        pActId.setName("arg0");
        pActId.setValue(actId);
        pActId.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pNodeType = new PropertyInfo();
        pNodeType.setName("arg1");
        pNodeType.setValue(nodeType);
        pNodeType.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pNodeId = new PropertyInfo();
        pNodeId.setName("arg2");
        pNodeId.setValue(nodeId);
        pNodeId.setType(PropertyInfo.STRING_CLASS);

        PropertyInfo pLimitFrom = new PropertyInfo();
        pLimitFrom.setName("arg3");
        pLimitFrom.setValue(limitFrom);
        pLimitFrom.setType(PropertyInfo.INTEGER_CLASS);

        PropertyInfo pLimitRange = new PropertyInfo();
        pLimitRange.setName("arg4");
        pLimitRange.setValue(limitRange);
        pLimitRange.setType(PropertyInfo.INTEGER_CLASS);

        return callWSMethod(METHOD_RELATION_ACTPARTS_DOCUMENTS, new PropertyInfo[]{pActId, pNodeType, pNodeId, pLimitFrom, pLimitRange}, WSDL_SECURE);
    }

    /**
     * Shared by every wrapper; it is the only place a request is built and sent. Each call creates
     * a new envelope and transport, so no connection or state is kept between calls except what
     * Preferences holds.
     */
    static Object callWSMethod(String methodName, PropertyInfo[] params, String wsdlPath) throws IOException, XmlPullParserException {
        // methodName becomes the request element, so it must be one of the METHOD_ constants or
        // another name the server defines.
        SoapObject request = new SoapObject(NAMESPACE, methodName);

        // A null array is tolerated and treated like an empty one. The order of the array sets the
        // order of the child elements, which is why each wrapper lists its PropertyInfo objects as
        // arg0, arg1 and so on.
        if (params != null) {
            for (PropertyInfo propertyInfo : params) {
                request.addProperty(propertyInfo);
            }
        }

        // SOAP 1.1
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.setOutputSoapObject(request);
        envelope.implicitTypes = true;

        // Username and password are read from Preferences on every call. A change stored there
        // takes effect on the next request, and both the plain and secure paths send them.
        HttpTransportSEBasicAuth.User user = new HttpTransportSEBasicAuth.User(Preferences.getUsername(), Preferences.getPassword());
        // The URL is the server domain's mUrl joined directly to the path, with no separator
        // added. Both paths already start with a slash, so mUrl should end without one.
        HttpTransportSEBasicAuth httpTransport = new HttpTransportSEBasicAuth(Preferences.getServerDomain().mUrl + wsdlPath, 20000, user);

        httpTransport.debug = true;

        // For example, the login operation gets NAMESPACE followed by "login" as its action,
        // matching the element name built above.
        String soapAction = NAMESPACE + methodName;

        // Network failures surface as IOException and malformed replies as XmlPullParserException.
        // Neither is caught here, so each wrapper passes them to its caller.
        httpTransport.call(soapAction, envelope);
        System.out.println(envelope.bodyIn);
        // Returned as a plain Object whose concrete type depends on what the operation replies, so
        // callers must check or cast it themselves.
        return envelope.getResponse();
    }
}
