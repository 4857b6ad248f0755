/*
 * Gives the document types offered for the current server domain as fixed, hand-ordered lists.
 * getTypes reads the domain from Preferences. RS gets one list, BA and ME share the other, and any
 * other domain gets every DocumentTypes constant. Each call builds a new list and keeps no state.
 */
package rs.paragraf.android.paragraflex.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.paragraf.android.paragraflex.common.utils.DocumentTypes;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;

/**
 * DAO layer for document type logic
 */

public class DocumentTypeDao {

    public DocumentTypeDao(){

    }

    /**
     * A null domain from Preferences makes the switch throw NullPointerException, and the default
     * branch returns a fixed-size list that rejects add and remove.
     */
    public List<DocumentTypes> getTypes(){
        ServerEndpoint serverEndpoint = Preferences.getServerDomain();
        List<DocumentTypes> documentTypesList;

        switch (serverEndpoint){
            case RS: documentTypesList = getTypesForRS(); break;
            // BA is served by getTypesForME, so BA and ME always receive the same eight types.
            case BA: documentTypesList = getTypesForME(); break;
            case ME: documentTypesList = getTypesForME(); break;
            default: documentTypesList = Arrays.asList(DocumentTypes.values());
        }

        return documentTypesList;
    }

    /**
     * @return list of all document types except such who are related just for RS (Srbija)
     */
    private List<DocumentTypes> getTypesForME(){
        // These lists name their types one by one instead of filtering values() as ActTypeDao
        // does, so a newly added DocumentTypes constant shows up only in the default branch until
        // it is added here or in getTypesForRS.
        List<DocumentTypes> documentTypesList = new ArrayList<>();

        // The list order is the add order; here TYPE_ALL comes first, while the RS list puts
        // TYPE_ALL_EXC before it.
        documentTypesList.add(DocumentTypes.TYPE_ALL);
        documentTypesList.add(DocumentTypes.TYPE_ACT_VERSION);
        documentTypesList.add(DocumentTypes.TYPE_OFFICIAL_ADVICE);
        documentTypesList.add(DocumentTypes.TYPE_LAW_PRACTICE);
        documentTypesList.add(DocumentTypes.TYPE_INTERNATIONAL_LAW_PRACTICE);
        documentTypesList.add(DocumentTypes.TYPE_MODEL);
        documentTypesList.add(DocumentTypes.TYPE_EUROPE_LAW);
        documentTypesList.add(DocumentTypes.TYPE_TARIFF);

        return documentTypesList;
    }

    /**
     * @return list of all document types except such who are related just for ME (Crna Gora)
     */
    private List<DocumentTypes> getTypesForRS(){
        // Builds 26 entries in the order added: all eight from the BA and ME list plus eighteen
        // more, such as TYPE_REGISTER and TYPE_EPRESS.
        List<DocumentTypes> documentTypesList = new ArrayList<>();

        documentTypesList.add(DocumentTypes.TYPE_ALL_EXC);
        documentTypesList.add(DocumentTypes.TYPE_ALL);
        documentTypesList.add(DocumentTypes.TYPE_ACT_VERSION);
        documentTypesList.add(DocumentTypes.TYPE_REGISTER);
        documentTypesList.add(DocumentTypes.TYPE_ACT_AND_REGISTER);
        documentTypesList.add(DocumentTypes.TYPE_OFFICIAL_ADVICE);
        documentTypesList.add(DocumentTypes.TYPE_CUSTOMS_OFFICIAL_ADVICE);
        documentTypesList.add(DocumentTypes.TYPE_LAW_PRACTICE);
        documentTypesList.add(DocumentTypes.TYPE_INTERNATIONAL_LAW_PRACTICE);
        documentTypesList.add(DocumentTypes.TYPE_MODEL);
        documentTypesList.add(DocumentTypes.TYPE_EUROPE_LAW);
        documentTypesList.add(DocumentTypes.TYPE_TARIFF);
        documentTypesList.add(DocumentTypes.TYPE_PARAGRAF_INFO_NEWS);
        documentTypesList.add(DocumentTypes.TYPE_PREMBLE_EPRESS);
        documentTypesList.add(DocumentTypes.TYPE_LAWYER_IN_JUDICIARY);
        documentTypesList.add(DocumentTypes.TYPE_LAWYER_IN_ECONOMY);
        documentTypesList.add(DocumentTypes.TYPE_TAX_INSPECTOR);
        documentTypesList.add(DocumentTypes.TYPE_BUDGET_INSPECTOR);
        documentTypesList.add(DocumentTypes.TYPE_LAWYER_IN_PUBLIC_SECTOR);
        documentTypesList.add(DocumentTypes.TYPE_CUSTOMS_INSTRUCTOR);
        documentTypesList.add(DocumentTypes.TYPE_INSPECTOR);
        documentTypesList.add(DocumentTypes.TYPE_LEGAL_INSTRUCTOR);
        documentTypesList.add(DocumentTypes.TYPE_FINANCIAL_INSTRUCTOR);
        documentTypesList.add(DocumentTypes.TYPE_CONSTITUTION_COURT_INFORMER);
        documentTypesList.add(DocumentTypes.TYPE_EPRESS);
        documentTypesList.add(DocumentTypes.TYPE_PATTERN);

        return documentTypesList;
    }
}
