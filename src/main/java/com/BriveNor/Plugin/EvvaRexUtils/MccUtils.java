/*
 * Looks up a three-character code in a fixed table that is filled once when the class loads. Each
 * call to getCountry only reads the table and never adds to it. The exact key string decides the
 * result: the caller must pass just the three-character prefix, because a full IMSI or a padded
 * code matches nothing. A code missing from the table yields the same empty text as a missing
 * source, so callers can test a single value.
 */
package com.BriveNor.Plugin.EvvaRexUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps three-digit mobile country codes to lowercase two-letter ISO country codes. This is the
 * same form as the network and locale values EvvaRex falls back to.
 */
public class MccUtils
{

	/**
	 * The keys are strings, not numbers, so "262" matches but " 262" or "2620" does not. The
	 * values are stored exactly as returned. Iteration order plays no part, because the table is
	 * only used for lookups.
	 */
	private static Map<String, String> mccTable = new HashMap<String, String>();

    /**
     * Runs once, when the class is first initialized, so the table is complete before any
     * getCountry call. If the same key were put twice, the later value would replace the earlier
     * one.
     */
    static
    {
		mccTable.put("1", "");
		// The keys that start with 2 map to European country codes, for example "208" to "fr" and
		// "262" to "de". Some countries own more than one code: "234" and "235" both give "gb".
		mccTable.put("202", "gr");
		mccTable.put("204", "nl");
		mccTable.put("206", "be");
		mccTable.put("208", "fr");
		mccTable.put("212", "mc");
		mccTable.put("213", "ad");
		mccTable.put("214", "es");
		mccTable.put("216", "hu");
		mccTable.put("218", "ba");
		mccTable.put("219", "hr");
		mccTable.put("220", "rs");
		mccTable.put("222", "it");
		mccTable.put("225", "va");
		mccTable.put("226", "ro");
		mccTable.put("228", "ch");
		mccTable.put("230", "cz");
		mccTable.put("231", "sk");
		mccTable.put("232", "at");
		mccTable.put("234", "gb");
		mccTable.put("235", "gb");
		mccTable.put("238", "dk");
		mccTable.put("240", "se");
		mccTable.put("242", "no");
		mccTable.put("244", "fi");
		mccTable.put("246", "lt");
		mccTable.put("247", "lv");
		mccTable.put("248", "ee");
		mccTable.put("250", "ru");
		mccTable.put("255", "ua");
		mccTable.put("257", "by");
		mccTable.put("259", "md");
		mccTable.put("260", "pl");
		mccTable.put("262", "de");
		mccTable.put("266", "gi");
		mccTable.put("268", "pt");
		mccTable.put("270", "lu");
		mccTable.put("272", "ie");
		mccTable.put("274", "is");
		mccTable.put("276", "al");
		mccTable.put("278", "mt");
		mccTable.put("280", "cy");
		mccTable.put("282", "ge");
		mccTable.put("283", "am");
		mccTable.put("284", "bg");
		mccTable.put("286", "tr");
		mccTable.put("288", "fo");
		mccTable.put("289", "ge");
		mccTable.put("290", "gl");
		mccTable.put("292", "sm");
		mccTable.put("293", "si");
		mccTable.put("294", "mk");
		mccTable.put("295", "li");
		mccTable.put("297", "me");
		// The keys that start with 3 cover North America and the Caribbean. The whole range "310"
		// through "316" maps to "us", so any of those seven prefixes resolves to the same country.
		mccTable.put("302", "ca");
		mccTable.put("308", "pm");
		mccTable.put("310", "us");
		mccTable.put("311", "us");
		mccTable.put("312", "us");
		mccTable.put("313", "us");
		mccTable.put("314", "us");
		mccTable.put("315", "us");
		mccTable.put("316", "us");
		mccTable.put("330", "pr");
		mccTable.put("332", "vi");
		mccTable.put("334", "mx");
		mccTable.put("338", "jm");
		mccTable.put("340", "gp");
		mccTable.put("342", "bb");
		mccTable.put("344", "ag");
		mccTable.put("346", "ky");
		mccTable.put("348", "vg");
		mccTable.put("350", "bm");
		mccTable.put("352", "gd");
		mccTable.put("354", "ms");
		mccTable.put("356", "kn");
		mccTable.put("358", "lc");
		mccTable.put("360", "vc");
		mccTable.put("362", "an");
		mccTable.put("363", "aw");
		mccTable.put("364", "bs");
		mccTable.put("365", "ai");
		mccTable.put("366", "dm");
		mccTable.put("368", "cu");
		mccTable.put("370", "do");
		mccTable.put("372", "ht");
		mccTable.put("374", "tt");
		mccTable.put("376", "tc");
		// The keys that start with 4 cover Asia and the Middle East. Several of them share one
		// value: "404" and "405" give "in", "440" and "441" give "jp", "460" and "461" give "cn",
		// and "424", "430" and "431" all give "ae".
		mccTable.put("400", "az");
		mccTable.put("401", "kz");
		mccTable.put("402", "bt");
		mccTable.put("404", "in");
		mccTable.put("405", "in");
		mccTable.put("410", "pk");
		mccTable.put("412", "af");
		mccTable.put("413", "lk");
		mccTable.put("414", "mm");
		mccTable.put("415", "lb");
		mccTable.put("416", "jo");
		mccTable.put("417", "sy");
		mccTable.put("418", "iq");
		mccTable.put("419", "kw");
		mccTable.put("420", "sa");
		mccTable.put("421", "ye");
		mccTable.put("422", "om");
		mccTable.put("423", "ps");
		mccTable.put("424", "ae");
		mccTable.put("425", "il");
		mccTable.put("426", "bh");
		mccTable.put("427", "qa");
		mccTable.put("428", "mn");
		mccTable.put("429", "np");
		mccTable.put("430", "ae");
		mccTable.put("431", "ae");
		mccTable.put("432", "ir");
		mccTable.put("434", "uz");
		mccTable.put("436", "tj");
		mccTable.put("437", "kg");
		mccTable.put("438", "tm");
		mccTable.put("440", "jp");
		mccTable.put("441", "jp");
		mccTable.put("450", "kr");
		mccTable.put("452", "vn");
		mccTable.put("454", "hk");
		mccTable.put("455", "mo");
		mccTable.put("456", "kh");
		mccTable.put("457", "la");
		mccTable.put("460", "cn");
		mccTable.put("461", "cn");
		mccTable.put("466", "tw");
		mccTable.put("467", "kp");
		mccTable.put("470", "bd");
		mccTable.put("472", "mv");
		// The keys that start with 5 cover Southeast Asia and Oceania, for example "505" to "au"
		// and "530" to "nz".
		mccTable.put("502", "my");
		mccTable.put("505", "au");
		mccTable.put("510", "id");
		mccTable.put("514", "tl");
		mccTable.put("515", "ph");
		mccTable.put("520", "th");
		mccTable.put("525", "sg");
		mccTable.put("528", "bn");
		mccTable.put("530", "nz");
		mccTable.put("534", "mp");
		mccTable.put("535", "gu");
		mccTable.put("536", "nr");
		mccTable.put("537", "pg");
		mccTable.put("539", "to");
		mccTable.put("540", "sb");
		mccTable.put("541", "vu");
		mccTable.put("542", "fj");
		mccTable.put("543", "wf");
		mccTable.put("544", "as");
		mccTable.put("545", "ki");
		mccTable.put("546", "nc");
		mccTable.put("547", "pf");
		mccTable.put("548", "ck");
		mccTable.put("549", "ws");
		mccTable.put("550", "fm");
		mccTable.put("551", "mh");
		mccTable.put("552", "pw");
		// The keys that start with 6 map to African country codes, from "602" for "eg" to "657"
		// for "er".
		mccTable.put("602", "eg");
		mccTable.put("603", "dz");
		mccTable.put("604", "ma");
		mccTable.put("605", "tn");
		mccTable.put("606", "ly");
		mccTable.put("607", "gm");
		mccTable.put("608", "sn");
		mccTable.put("609", "mr");
		mccTable.put("610", "ml");
		mccTable.put("611", "gn");
		mccTable.put("612", "ci");
		mccTable.put("613", "bf");
		mccTable.put("614", "ne");
		mccTable.put("615", "tg");
		mccTable.put("616", "bj");
		mccTable.put("617", "mu");
		mccTable.put("618", "lr");
		mccTable.put("619", "sl");
		mccTable.put("620", "gh");
		mccTable.put("621", "ng");
		mccTable.put("622", "td");
		mccTable.put("623", "cf");
		mccTable.put("624", "cm");
		mccTable.put("625", "cv");
		mccTable.put("626", "st");
		mccTable.put("627", "gq");
		mccTable.put("628", "ga");
		mccTable.put("629", "cg");
		mccTable.put("630", "cd");
		mccTable.put("631", "ao");
		mccTable.put("632", "gw");
		mccTable.put("633", "sc");
		mccTable.put("634", "sd");
		mccTable.put("635", "rw");
		mccTable.put("636", "et");
		mccTable.put("637", "so");
		mccTable.put("638", "dj");
		mccTable.put("639", "ke");
		mccTable.put("640", "tz");
		mccTable.put("641", "ug");
		mccTable.put("642", "bi");
		mccTable.put("643", "mz");
		mccTable.put("645", "zm");
		mccTable.put("646", "mg");
		mccTable.put("647", "re");
		mccTable.put("648", "zw");
		mccTable.put("649", "na");
		mccTable.put("650", "mw");
		mccTable.put("651", "ls");
		mccTable.put("652", "bw");
		mccTable.put("653", "sz");
		mccTable.put("654", "km");
		mccTable.put("655", "za");
		mccTable.put("657", "er");
		// The keys that start with 7 cover Central and South America, for example "724" to "br"
		// and "722" to "ar". This block ends the table.
		mccTable.put("702", "bz");
		mccTable.put("704", "gt");
		mccTable.put("706", "sv");
		mccTable.put("708", "hn");
		mccTable.put("710", "ni");
		mccTable.put("712", "cr");
		mccTable.put("714", "pa");
		mccTable.put("716", "pe");
		mccTable.put("722", "ar");
		mccTable.put("724", "br");
		mccTable.put("730", "cl");
		mccTable.put("732", "co");
		mccTable.put("734", "ve");
		mccTable.put("736", "bo");
		mccTable.put("738", "gy");
		mccTable.put("740", "ec");
		mccTable.put("742", "gf");
		mccTable.put("744", "py");
		mccTable.put("746", "sr");
		mccTable.put("748", "uy");
		mccTable.put("750", "fk");
    }

    /**
     * A lookup is a hash probe, not a scan. For example, "262" returns "de" and "999" returns "".
     * A null argument is accepted, because HashMap.containsKey(null) returns false here, so it
     * also yields "".
     */
    public static String getCountry( String mcc )
    {
    	// The guard turns an unknown code into "" instead of null. EvvaRex treats "" as no
    	// result and moves on to its next source.
    	if( mccTable.containsKey(mcc) )
    	{
    		return mccTable.get(mcc);
    	}
    	return "";
    }
}
