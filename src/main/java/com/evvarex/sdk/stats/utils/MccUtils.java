package com.evvarex.sdk.stats.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps three-digit mobile country codes to lowercase two-letter country codes. That is the same
 * form getNetworkCountryIso returns and the locale fallback is lowered to. The map is filled once
 * in the static block and only read afterwards.
 */
public class MccUtils {
	
	/**
	 * Several codes share one country (US, UK, India, Japan, China, UAE), so the map cannot be
	 * inverted. A repeated key in the block silently replaces the earlier value.
	 */
	private static Map<String, String> mccTable = new HashMap<String, String>();
	static {
		// An empty value reads as unknown to DeviceUtils.getCountry, which then falls back to the
		// network country.
		mccTable.put("1", "");// Nada
		// Codes starting with 2 cover Europe.
		mccTable.put("202", "gr");//Greece
		mccTable.put("204", "nl");//Netherlands (Kingdom of the)
		mccTable.put("206", "be");//Belgium
		mccTable.put("208", "fr");//France
		mccTable.put("212", "mc");//Monaco (Principality of)
		mccTable.put("213", "ad");//Andorra (Principality of)
		mccTable.put("214", "es");//Spain
		mccTable.put("216", "hu");//Hungary (Republic of)
		mccTable.put("218", "ba");//Bosnia and Herzegovina
		mccTable.put("219", "hr");//Croatia (Republic of)
		mccTable.put("220", "rs");//Serbia and Montenegro
		mccTable.put("222", "it");//Italy
		mccTable.put("225", "va");//Holy See
		mccTable.put("226", "ro");//Romania
		mccTable.put("228", "ch");//Switzerland (Confederation of)
		mccTable.put("230", "cz");//Czech Republic
		mccTable.put("231", "sk");//Slovak Republic
		mccTable.put("232", "at");//Austria
		// The UK has two codes, 234 and 235, and both map to gb.
		mccTable.put("234", "gb");//United Kingdom of Great Britain and Northern Ireland
		mccTable.put("235", "gb");//United Kingdom of Great Britain and Northern Ireland
		mccTable.put("238", "dk");//Denmark
		mccTable.put("240", "se");//Sweden
		mccTable.put("242", "no");//Norway
		mccTable.put("244", "fi");//Finland
		mccTable.put("246", "lt");//Lithuania (Republic of)
		mccTable.put("247", "lv");//Latvia (Republic of)
		mccTable.put("248", "ee");//Estonia (Republic of)
		mccTable.put("250", "ru");//Russian Federation
		mccTable.put("255", "ua");//Ukraine
		mccTable.put("257", "by");//Belarus (Republic of)
		mccTable.put("259", "md");//Moldova (Republic of)
		mccTable.put("260", "pl");//Poland (Republic of)
		mccTable.put("262", "de");//Germany (Federal Republic of)
		mccTable.put("266", "gi");//Gibraltar
		mccTable.put("268", "pt");//Portugal
		mccTable.put("270", "lu");//Luxembourg
		mccTable.put("272", "ie");//Ireland
		mccTable.put("274", "is");//Iceland
		mccTable.put("276", "al");//Albania (Republic of)
		mccTable.put("278", "mt");//Malta
		mccTable.put("280", "cy");//Cyprus (Republic of)
		mccTable.put("282", "ge");//Georgia
		mccTable.put("283", "am");//Armenia (Republic of)
		mccTable.put("284", "bg");//Bulgaria (Republic of)
		mccTable.put("286", "tr");//Turkey
		mccTable.put("288", "fo");//Faroe Islands
		mccTable.put("289", "ge");//Abkhazia (Georgia)
		mccTable.put("290", "gl");//Greenland (Denmark)
		mccTable.put("292", "sm");//San Marino (Republic of)
		mccTable.put("293", "si");//Slovenia (Republic of)
		mccTable.put("294", "mk");//The Former Yugoslav Republic of Macedonia
		mccTable.put("295", "li");//Liechtenstein (Principality of)
		mccTable.put("297", "me");//Montenegro (Republic of)
		// Codes starting with 3 cover North America and the Caribbean.
		mccTable.put("302", "ca");//Canada
		mccTable.put("308", "pm");//Saint Pierre and Miquelon (Collectivit territoriale de la Rpublique franaise)
		// The US uses seven consecutive codes, 310 to 316. Each needs its own key because the
		// lookup is an exact match.
		mccTable.put("310", "us");//United States of America
		mccTable.put("311", "us");//United States of America
		mccTable.put("312", "us");//United States of America
		mccTable.put("313", "us");//United States of America
		mccTable.put("314", "us");//United States of America
		mccTable.put("315", "us");//United States of America
		mccTable.put("316", "us");//United States of America
		mccTable.put("330", "pr");//Puerto Rico
		mccTable.put("332", "vi");//United States Virgin Islands
		mccTable.put("334", "mx");//Mexico
		mccTable.put("338", "jm");//Jamaica
		mccTable.put("340", "gp");//Guadeloupe (French Department of)
		mccTable.put("342", "bb");//Barbados
		mccTable.put("344", "ag");//Antigua and Barbuda
		mccTable.put("346", "ky");//Cayman Islands
		mccTable.put("348", "vg");//British Virgin Islands
		mccTable.put("350", "bm");//Bermuda
		mccTable.put("352", "gd");//Grenada
		mccTable.put("354", "ms");//Montserrat
		mccTable.put("356", "kn");//Saint Kitts and Nevis
		mccTable.put("358", "lc");//Saint Lucia
		mccTable.put("360", "vc");//Saint Vincent and the Grenadines
		mccTable.put("362", "an");//Netherlands Antilles
		mccTable.put("363", "aw");//Aruba
		mccTable.put("364", "bs");//Bahamas (Commonwealth of the)
		mccTable.put("365", "ai");//Anguilla
		mccTable.put("366", "dm");//Dominica (Commonwealth of)
		mccTable.put("368", "cu");//Cuba
		mccTable.put("370", "do");//Dominican Republic
		mccTable.put("372", "ht");//Haiti (Republic of)
		mccTable.put("374", "tt");//Trinidad and Tobago
		mccTable.put("376", "tc");//Turks and Caicos Islands
		// Codes starting with 4 cover Asia and the Middle East.
		mccTable.put("400", "az");//Azerbaijani Republic
		mccTable.put("401", "kz");//Kazakhstan (Republic of)
		mccTable.put("402", "bt");//Bhutan (Kingdom of)
		// India has two codes, 404 and 405.
		mccTable.put("404", "in");//India (Republic of)
		mccTable.put("405", "in");//India (Republic of)
		mccTable.put("410", "pk");//Pakistan (Islamic Republic of)
		mccTable.put("412", "af");//Afghanistan
		mccTable.put("413", "lk");//Sri Lanka (Democratic Socialist Republic of)
		mccTable.put("414", "mm");//Myanmar (Union of)
		mccTable.put("415", "lb");//Lebanon
		mccTable.put("416", "jo");//Jordan (Hashemite Kingdom of)
		mccTable.put("417", "sy");//Syrian Arab Republic
		mccTable.put("418", "iq");//Iraq (Republic of)
		mccTable.put("419", "kw");//Kuwait (State of)
		mccTable.put("420", "sa");//Saudi Arabia (Kingdom of)
		mccTable.put("421", "ye");//Yemen (Republic of)
		mccTable.put("422", "om");//Oman (Sultanate of)
		mccTable.put("423", "ps");//Palestine
		// The UAE appears under 424, 430 and 431.
		mccTable.put("424", "ae");//United Arab Emirates
		mccTable.put("425", "il");//Israel (State of)
		mccTable.put("426", "bh");//Bahrain (Kingdom of)
		mccTable.put("427", "qa");//Qatar (State of)
		mccTable.put("428", "mn");//Mongolia
		mccTable.put("429", "np");//Nepal
		mccTable.put("430", "ae");//United Arab Emirates
		mccTable.put("431", "ae");//United Arab Emirates
		mccTable.put("432", "ir");//Iran (Islamic Republic of)
		mccTable.put("434", "uz");//Uzbekistan (Republic of)
		mccTable.put("436", "tj");//Tajikistan (Republic of)
		mccTable.put("437", "kg");//Kyrgyz Republic
		mccTable.put("438", "tm");//Turkmenistan
		// Japan has two codes, 440 and 441.
		mccTable.put("440", "jp");//Japan
		mccTable.put("441", "jp");//Japan
		mccTable.put("450", "kr");//Korea (Republic of)
		mccTable.put("452", "vn");//Viet Nam (Socialist Republic of)
		mccTable.put("454", "hk");//"Hong Kong, China"
		mccTable.put("455", "mo");//"Macao, China"
		mccTable.put("456", "kh");//Cambodia (Kingdom of)
		mccTable.put("457", "la");//Lao People's Democratic Republic
		// China has two codes, 460 and 461.
		mccTable.put("460", "cn");//China (People's Republic of)
		mccTable.put("461", "cn");//China (People's Republic of)
		mccTable.put("466", "tw");//Taiwan
		mccTable.put("467", "kp");//Democratic People's Republic of Korea
		mccTable.put("470", "bd");//Bangladesh (People's Republic of)
		mccTable.put("472", "mv");//Maldives (Republic of)
		// Codes starting with 5 cover Oceania and Southeast Asia.
		mccTable.put("502", "my");//Malaysia
		mccTable.put("505", "au");//"Australia
		mccTable.put("510", "id");//Indonesia (Republic of)
		mccTable.put("514", "tl");//Democratic Republic of Timor-Leste
		mccTable.put("515", "ph");//"Philippines (Republic of the)
		mccTable.put("520", "th");//Thailand (Kingdom of)
		mccTable.put("525", "sg");//Singapore (Republic of)
		mccTable.put("528", "bn");//Brunei Darussalam
		mccTable.put("530", "nz");//"New Zealand
		mccTable.put("534", "mp");//Northern Mariana Islands (Commonwealth of the)
		mccTable.put("535", "gu");//Guam
		mccTable.put("536", "nr");//Nauru (Republic of)
		mccTable.put("537", "pg");//Papua New Guinea
		mccTable.put("539", "to");//Tonga (Kingdom of)
		mccTable.put("540", "sb");//"Solomon Islands
		mccTable.put("541", "vu");//Vanuatu (Republic of)
		mccTable.put("542", "fj");//"Fiji (Republic of)
		mccTable.put("543", "wf");//Wallis and Futuna (Territoire franais d'outre-mer)
		mccTable.put("544", "as");//American Samoa
		mccTable.put("545", "ki");//Kiribati (Republic of)
		mccTable.put("546", "nc");//New Caledonia (Territoire franais d'outre-mer)
		mccTable.put("547", "pf");//French Polynesia (Territoire franais d'outre-mer)
		mccTable.put("548", "ck");//Cook Islands
		mccTable.put("549", "ws");//Samoa (Independent State of)
		mccTable.put("550", "fm");//Micronesia (Federated States of)
		mccTable.put("551", "mh");//Marshall Islands (Republic of the)
		mccTable.put("552", "pw");//Palau (Republic of)
		// Codes starting with 6 cover Africa.
		mccTable.put("602", "eg");//Egypt (Arab Republic of)
		mccTable.put("603", "dz");//Algeria (People's Democratic Republic of)
		mccTable.put("604", "ma");//"Morocco (Kingdom of)
		mccTable.put("605", "tn");//Tunisia
		mccTable.put("606", "ly");//"Libya (Socialist People's Libyan Arab Jamahiriya)
		mccTable.put("607", "gm");//"Gambia (Republic of the)
		mccTable.put("608", "sn");//Senegal (Republic of)
		mccTable.put("609", "mr");//Mauritania (Islamic Republic of)
		mccTable.put("610", "ml");//Mali (Republic of)
		mccTable.put("611", "gn");//Guinea (Republic of)
		mccTable.put("612", "ci");//Cte d'Ivoire (Republic of)
		mccTable.put("613", "bf");//"Burkina Faso"
		mccTable.put("614", "ne");//"Niger (Republic of the)
		mccTable.put("615", "tg");//Togolese Republic
		mccTable.put("616", "bj");//"Benin (Republic of)
		mccTable.put("617", "mu");//"Mauritius (Republic of)
		mccTable.put("618", "lr");//Liberia (Republic of)
		mccTable.put("619", "sl");//"Sierra Leone"
		mccTable.put("620", "gh");//Ghana
		mccTable.put("621", "ng");//"Nigeria (Federal Republic of)
		mccTable.put("622", "td");//Chad (Republic of)
		mccTable.put("623", "cf");//Central African Republic
		mccTable.put("624", "cm");//"Cameroon (Republic of)
		mccTable.put("625", "cv");//"Cape Verde (Republic of)
		mccTable.put("626", "st");//"So Tom and Prncipe (Democratic Republic of)
		mccTable.put("627", "gq");//Equatorial Guinea (Republic of)
		mccTable.put("628", "ga");//Gabonese Republic
		mccTable.put("629", "cg");//"Congo (Republic of the)
		mccTable.put("630", "cd");//"Congo (Democratic Republic of the)"
		mccTable.put("631", "ao");//"Angola (Republic of)"
		mccTable.put("632", "gw");//"Guinea-Bissau (Republic of)"
		mccTable.put("633", "sc");//Seychelles (Republic of)
		mccTable.put("634", "sd");//"Sudan (Republic of the)"
		mccTable.put("635", "rw");//Rwanda (Republic of)
		mccTable.put("636", "et");//"Ethiopia (Federal Democratic Republic of)"
		mccTable.put("637", "so");//"Somali Democratic Republic"
		mccTable.put("638", "dj");//"Djibouti (Republic of)"
		mccTable.put("639", "ke");//"Kenya (Republic of)"
		mccTable.put("640", "tz");//"Tanzania (United Republic of)"
		mccTable.put("641", "ug");//Uganda (Republic of)
		mccTable.put("642", "bi");//Burundi (Republic of)
		mccTable.put("643", "mz");//Mozambique (Republic of)
		mccTable.put("645", "zm");//Zambia (Republic of)
		mccTable.put("646", "mg");//Madagascar (Republic of)
		mccTable.put("647", "re");//"Reunion (French Department of)"
		mccTable.put("648", "zw");//Zimbabwe (Republic of)
		mccTable.put("649", "na");//Namibia (Republic of)
		mccTable.put("650", "mw");//Malawi
		mccTable.put("651", "ls");//Lesotho (Kingdom of)
		mccTable.put("652", "bw");//"Botswana (Republic of)"
		mccTable.put("653", "sz");//Swazi Landqang (Kingdom of)
		mccTable.put("654", "km");//"Comoros (Union of the)"
		mccTable.put("655", "za");//South Africa (Republic of)
		mccTable.put("657", "er");//Eritrea
		// Codes starting with 7 cover Central and South America.
		mccTable.put("702", "bz");//Belize
		mccTable.put("704", "gt");//Guatemala (Republic of)
		mccTable.put("706", "sv");//El Salvador (Republic of)
		mccTable.put("708", "hn");//Honduras (Republic of)
		mccTable.put("710", "ni");//Nicaragua
		mccTable.put("712", "cr");//Costa Rica
		mccTable.put("714", "pa");//"Panama (Republic of)"
		mccTable.put("716", "pe");//Peru
		mccTable.put("722", "ar");//Argentine Republic
		mccTable.put("724", "br");//"Brazil (Federative Republic of)"
		mccTable.put("730", "cl");//Chile
		mccTable.put("732", "co");//Colombia (Republic of)
		mccTable.put("734", "ve");//"Venezuela (Bolivarian Republic of)"
		mccTable.put("736", "bo");//Bolivia (Republic of)
		mccTable.put("738", "gy");//"Guyana"
		mccTable.put("740", "ec");//Ecuador
		mccTable.put("742", "gf");//French Guiana
		mccTable.put("744", "py");//Paraguay (Republic of)
		mccTable.put("746", "sr");//Suriname (Republic of)
		mccTable.put("748", "uy");//Uruguay (Eastern Republic of)
		// New entries go in this block. Values must stay lowercase two-letter codes so that all
		// three country sources agree.
		mccTable.put("750", "fk");//Falkland Islands (Malvinas) 
	}

	/**
	 * Exact string match, so the key must be the three digits as text. An unknown code gives "",
	 * never null.
	 */
	public static String getCountry(String mcc){
		String retorno = "";
		if (mccTable.containsKey(mcc)){
			retorno = mccTable.get(mcc);
		}
		return retorno;
	}
}
