/*
 * Gives the act types offered for the current server domain by starting from every ActType
 * constant and removing those listed for that domain. getActTypes reads the domain from
 * Preferences and dispatches to one of three private filters, and any other domain gets all
 * constants unchanged. Each call builds a new list and keeps no state.
 */
package rs.paragraf.android.paragraflex.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.paragraf.android.paragraflex.common.utils.ActType;
import rs.paragraf.android.paragraflex.common.utils.Preferences;
import rs.paragraf.android.paragraflex.common.utils.ServerEndpoint;

/**
 * DAO layer for act type logic
 */

public class ActTypeDao {

    public ActTypeDao(){

    }

    /**
     * Each returned list keeps ActType's declaration order. Preferences.getServerDomain must not
     * return null, since a switch on a null enum throws NullPointerException.
     */
    public List<ActType> getActTypes(){
        ServerEndpoint serverEndpoint = Preferences.getServerDomain();

        List<ActType> actTypeList;

        switch (serverEndpoint) {
            case RS:
                actTypeList = getActTypesForRS();
                break;
            case BA:
                actTypeList = getActTypesForBA();
                break;
            case ME:
                actTypeList = getActTypesForME();
                break;
            // Arrays.asList wraps the array from values() as a fixed-size list, so unlike the
            // filtered lists it rejects add and remove.
            default:
                actTypeList = Arrays.asList(ActType.values());
        }

        return actTypeList;
    }

    /**
     * @return list of all ActType values except those not used for BA (Bosna i Hercegovina)
     */
    private List<ActType> getActTypesForBA() {
        // A new ArrayList is needed because a list from Arrays.asList cannot shrink; values()
        // returns a fresh array on each call.
        List<ActType> actTypesBA = new ArrayList<ActType>();
        actTypesBA.addAll(Arrays.asList(ActType.values()));

        try {
            // remove(Object) drops the first match and returns false without throwing when the
            // constant is absent. values() holds each constant once, so each call removes it
            // fully, and the 21 distinct removals turn N constants into a list of N minus 21.
            actTypesBA.remove(ActType.TYPE_SP);
            actTypesBA.remove(ActType.TYPE_PSO);
            actTypesBA.remove(ActType.TYPE_PU);
            actTypesBA.remove(ActType.TYPE_IIP);
            actTypesBA.remove(ActType.TYPE_NP);
            actTypesBA.remove(ActType.TYPE_IP);
            actTypesBA.remove(ActType.TYPE_TP);
            actTypesBA.remove(ActType.TYPE_PEJ);
            actTypesBA.remove(ActType.TYPE_PEJPN);
            actTypesBA.remove(ActType.TYPE_PMJ);
            actTypesBA.remove(ActType.TYPE_PSJ);
            actTypesBA.remove(ActType.TYPE_ZAK);
            actTypesBA.remove(ActType.TYPE_STP);
            actTypesBA.remove(ActType.TYPE_PRO);
            actTypesBA.remove(ActType.TYPE_CDP);
            actTypesBA.remove(ActType.TYPE_OPP);
            actTypesBA.remove(ActType.TYPE_NOA);
            actTypesBA.remove(ActType.TYPE_ILE);
            // The ME_ prefixed types are removed here, while the BA_ prefixed ones stay.
            actTypesBA.remove(ActType.TYPE_ME_OB);
            actTypesBA.remove(ActType.TYPE_ME_NP);
            actTypesBA.remove(ActType.TYPE_ME_PRO);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return actTypesBA;
    }

    /**
     * @return list of all ActType values except those not used for ME (Crna Gora)
     */
    private List<ActType> getActTypesForME() {
        // Same pattern as the BA filter with 25 distinct removals, so N constants give N minus 25;
        // unlike BA, TYPE_OPP is kept and the BA_ prefixed types are removed.
        List<ActType> actTypesME = new ArrayList<ActType>();
        actTypesME.addAll(Arrays.asList(ActType.values()));

        try {
            actTypesME.remove(ActType.TYPE_SP);
            actTypesME.remove(ActType.TYPE_PSO);
            actTypesME.remove(ActType.TYPE_PU);
            actTypesME.remove(ActType.TYPE_IIP);
            actTypesME.remove(ActType.TYPE_NP);
            actTypesME.remove(ActType.TYPE_IP);
            actTypesME.remove(ActType.TYPE_TP);
            actTypesME.remove(ActType.TYPE_PEJ);
            actTypesME.remove(ActType.TYPE_PMJ);
            actTypesME.remove(ActType.TYPE_PSJ);
            actTypesME.remove(ActType.TYPE_ZAK);
            actTypesME.remove(ActType.TYPE_STP);
            actTypesME.remove(ActType.TYPE_PRO);
            actTypesME.remove(ActType.TYPE_CDP);
            actTypesME.remove(ActType.TYPE_BA_OVP);
            actTypesME.remove(ActType.TYPE_PEJPN);
            actTypesME.remove(ActType.TYPE_NOA);
            actTypesME.remove(ActType.TYPE_ILE);
            actTypesME.remove(ActType.TYPE_BA_IP);
            actTypesME.remove(ActType.TYPE_BA_LIC);
            actTypesME.remove(ActType.TYPE_BA_OBA);
            actTypesME.remove(ActType.TYPE_BA_OV);
            actTypesME.remove(ActType.TYPE_BA_PRO);
            actTypesME.remove(ActType.TYPE_BA_SAO);
            actTypesME.remove(ActType.TYPE_BA_BD);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return actTypesME;
    }

    /**
     * @return list of all ActType values except those not used for RS (Srbija)
     */
    private List<ActType> getActTypesForRS() {
        // Same pattern with 18 distinct removals, so N constants give N minus 18. It drops the ME_
        // and BA_ prefixed types listed below along with TYPE_LI, TYPE_PR, TYPE_IZ, TYPE_OBR and
        // TYPE_IS, and keeps TYPE_SP and the other types that the BA and ME filters remove.
        List<ActType> actTypesRS = new ArrayList<ActType>();
        actTypesRS.addAll(Arrays.asList(ActType.values()));

        try {
            actTypesRS.remove(ActType.TYPE_LI);
            actTypesRS.remove(ActType.TYPE_PR);
            actTypesRS.remove(ActType.TYPE_ME_BA_PL);
            actTypesRS.remove(ActType.TYPE_ME_BA_ZAK);
            actTypesRS.remove(ActType.TYPE_IZ);
            actTypesRS.remove(ActType.TYPE_OBR);
            actTypesRS.remove(ActType.TYPE_IS);
            actTypesRS.remove(ActType.TYPE_ME_OB);
            actTypesRS.remove(ActType.TYPE_ME_NP);
            actTypesRS.remove(ActType.TYPE_ME_PRO);
            actTypesRS.remove(ActType.TYPE_BA_IP);
            actTypesRS.remove(ActType.TYPE_BA_LIC);
            actTypesRS.remove(ActType.TYPE_BA_OBA);
            actTypesRS.remove(ActType.TYPE_BA_OV);
            actTypesRS.remove(ActType.TYPE_BA_OVP);
            actTypesRS.remove(ActType.TYPE_BA_PRO);
            actTypesRS.remove(ActType.TYPE_BA_SAO);
            actTypesRS.remove(ActType.TYPE_BA_BD);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return actTypesRS;
    }
}
