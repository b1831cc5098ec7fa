// Stand-in for the CM picks SDK's ad record factory, com.cmcm.picks.data.AdFactory: the real SDK is
// not served by any registry.
package com.cmcm.picks.data;

public class AdFactory {

    /** A record for one package, of the given material type (-1: a download the user started). */
    public static AdInfo create(String pkg, int mtType) {
        AdInfo ad = new AdInfo();
        ad.setPkg(pkg);
        ad.setMtType(mtType);
        return ad;
    }
}
