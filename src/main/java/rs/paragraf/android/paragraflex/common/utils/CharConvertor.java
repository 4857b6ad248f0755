package rs.paragraf.android.paragraflex.common.utils;

/**
 * Serbian Cyrillic/Latin transliteration, done one character at a time.
 */
public abstract class CharConvertor {
	
    /**
     * Returns one char, or two for Љ, Њ and Џ. Capitals come out in title case, e.g. Љ becomes
     * "Lj" and Џ becomes "Dž". Unmapped chars, digits and punctuation come back unchanged.
     */
    public static char[] cyr2Lat(char c) {
        switch (c)
        {
        	case '\u0410': return new char[]{'A'};      // A
        	case '\u0411': return new char[]{'B'};      // B
        	case '\u0412': return new char[]{'V'};      // V
        	case '\u0413': return new char[]{'G'};      // G
        	case '\u0414': return new char[]{'D'};      // D
        	case '\u0415': return new char[]{'E'};      // E
        	case '\u0416': return new char[]{'\u017D'}; // Ž
        	case '\u0417': return new char[]{'Z'};      // Z
        	case '\u0418': return new char[]{'I'};      // I
        	case '\u0408': return new char[]{'J'};      // Ј      
            case '\u041A': return new char[]{'K'};      // K
        	case '\u041B': return new char[]{'L'};      // L
        	case '\u0409': return new char[]{'L', 'j'}; // Љ
        	case '\u041C': return new char[]{'M'};      // M
        	case '\u041D': return new char[]{'N'};      // N
        	case '\u040A': return new char[]{'N', 'j'}; // Њ
        	case '\u041E': return new char[]{'O'};      // O
        	case '\u041F': return new char[]{'P'};      // P
        	case '\u0420': return new char[]{'R'};      // R
        	case '\u0421': return new char[]{'S'};      // S
        	case '\u0422': return new char[]{'T'};      // T
        	case '\u040B': return new char[]{'\u0106'}; // Ć
        	case '\u0423': return new char[]{'U'};      // U
        	case '\u0424': return new char[]{'F'};      // F
        	case '\u0425': return new char[]{'H'};      // H
        	case '\u0426': return new char[]{'C'};      // C
        	case '\u0427': return new char[]{'\u010C'}; // Č
        	case '\u0428': return new char[]{'\u0160'}; // Š
        	case '\u0402': return new char[]{'\u0110'}; // Đ
        	case '\u040F': return new char[]{'D', '\u017E'}; // Dž
        	case '\u0430': return new char[]{'a'};      // a
        	case '\u0431': return new char[]{'b'};      // b
        	case '\u0432': return new char[]{'v'};      // v
        	case '\u0433': return new char[]{'g'};      // g
        	case '\u0434': return new char[]{'d'};      // d
        	case '\u0435': return new char[]{'e'};      // e
        	case '\u0436': return new char[]{'\u017E'}; // ž
        	case '\u0437': return new char[]{'z'};      // z
        	case '\u0438': return new char[]{'i'};      // i
        	case '\u0458': return new char[]{'j'};      // ј
        	case '\u043A': return new char[]{'k'};      // k
        	case '\u043B': return new char[]{'l'};      // l
        	case '\u0459': return new char[]{'l', 'j'}; // љ
        	case '\u043C': return new char[]{'m'};      // m
        	case '\u043D': return new char[]{'n'};      // n
        	case '\u045A': return new char[]{'n', 'j'}; // њ
        	case '\u043E': return new char[]{'o'};      // o
        	case '\u043F': return new char[]{'p'};      // p
        	case '\u0440': return new char[]{'r'};      // r
        	case '\u0441': return new char[]{'s'};      // s
        	case '\u0442': return new char[]{'t'};      // t
        	case '\u045B': return new char[]{'\u0107'}; // ć
        	case '\u0443': return new char[]{'u'};      // u
        	case '\u0444': return new char[]{'f'};      // f
        	case '\u0445': return new char[]{'h'};      // h
        	case '\u0446': return new char[]{'c'};      // c
        	case '\u0447': return new char[]{'\u010D'}; // č
        	case '\u0448': return new char[]{'\u0161'}; // š
        	case '\u0452': return new char[]{'\u0111'}; // đ
        	case '\u045F': return new char[]{'d', '\u017E'}; // dž
        	default:       return new char[]{c};        
        }
    }

	/**
	 * Always returns exactly one char. So lj, nj and dž come out here as two Cyrillic letters, and
	 * latinToCyrilic merges them afterwards. Latin letters with no Serbian counterpart, such as Q
	 * or W, pass through unchanged.
	 */
	public static char[] lat2Cyr(char c) {
        switch (c)
        {
            case 'A': return new char[]{'\u0410'};      // A
            case 'B': return new char[]{'\u0411'};      // B
            case 'V': return new char[]{'\u0412'};      // V
            case 'G': return new char[]{'\u0413'};      // G
            case 'D': return new char[]{'\u0414'};      // D
            case 'E': return new char[]{'\u0415'};      // E
            case '\u017D': return new char[]{'\u0416'}; // Ž
            case 'Z': return new char[]{'\u0417'};      // Z
            case 'I': return new char[]{'\u0418'};      // I
            case 'K': return new char[]{'\u041A'};      // K
            case 'J': return new char[]{'\u0408'};      // Ј
            case 'L': return new char[]{'\u041B'};      // L
            case 'M': return new char[]{'\u041C'};      // M
            case 'N': return new char[]{'\u041D'};      // N
            case 'O': return new char[]{'\u041E'};      // O
            case 'P': return new char[]{'\u041F'};      // P
            case 'R': return new char[]{'\u0420'};      // R
            case 'S': return new char[]{'\u0421'};      // S
            case 'T': return new char[]{'\u0422'};      // T
            case '\u0106': return new char[]{'\u040B'}; // Ć
            case 'U': return new char[]{'\u0423'};      // U
            case 'F': return new char[]{'\u0424'};      // F
            case 'H': return new char[]{'\u0425'};      // H
            case 'C': return new char[]{'\u0426'};      // C
            case '\u010C': return new char[]{'\u0427'}; // Č
            case '\u0160': return new char[]{'\u0428'}; // Š
            case '\u0110': return new char[]{'\u0402'}; // Đ
            case 'a': return new char[]{'\u0430'};      // a
            case 'b': return new char[]{'\u0431'};      // b
            case 'v': return new char[]{'\u0432'};      // v
            case 'g': return new char[]{'\u0433'};      // g
            case 'd': return new char[]{'\u0434'};      // d
            case 'e': return new char[]{'\u0435'};      // e
            case '\u017E': return new char[]{'\u0436'}; // ž
            case 'z': return new char[]{'\u0437'};      // z
            case 'i': return new char[]{'\u0438'};      // i
            case 'k': return new char[]{'\u043A'};      // k
            case 'j': return new char[]{'\u0458'};      // ј
            case 'l': return new char[]{'\u043B'};      // l
            case 'm': return new char[]{'\u043C'};      // m
            case 'n': return new char[]{'\u043D'};      // n
            case 'o': return new char[]{'\u043E'};      // o
            case 'p': return new char[]{'\u043F'};      // p
            case 'r': return new char[]{'\u0440'};      // r
            case 's': return new char[]{'\u0441'};      // s
            case 't': return new char[]{'\u0442'};      // t
            case '\u0107': return new char[]{'\u045B'}; // ć
            case 'u': return new char[]{'\u0443'};      // u
            case 'f': return new char[]{'\u0444'};      // f
            case 'h': return new char[]{'\u0445'};      // h
            case 'c': return new char[]{'\u0446'};      // c
            case '\u010D': return new char[]{'\u0447'}; // č
            case '\u0161': return new char[]{'\u0448'}; // š
            case '\u0111': return new char[]{'\u0452'}; // đ
            default: return new char[]{c};
        }
	}
    
    /**
     * Builds a new string. Empty input gives empty output, and null input throws.
     */
    public static String cyrilicToLatin(String text) {
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < text.length(); i++) {
    		char[] chars = CharConvertor.cyr2Lat(text.charAt(i)); 
			sb.append(chars);	
    	}
    	return sb.toString();
    }
    
    /**
     * Merging runs only after the whole text is converted, because each pair spans two input
     * chars. Only pairs of one case merge: "LJ" gives Љ and "lj" gives љ, while "Lj" stays as Лј.
     * The patterns contain no regex metacharacters, so replaceAll acts as a literal replace.
     */
    public static String latinToCyrilic(String text) {
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < text.length(); i++) {
    		char[] chars = CharConvertor.lat2Cyr(text.charAt(i)); 
			sb.append(chars);	
    	}
    	// digraphs are converted letter by letter above, then joined into single letters
    	return sb.toString().replaceAll("\u041B\u0408", "\u0409")
    						.replaceAll("\u041D\u0408", "\u040A")
    						.replaceAll("\u0414\u0416", "\u040F")
    						.replaceAll("\u043B\u0458", "\u0459")
    						.replaceAll("\u043D\u0458", "\u045A")
    						.replaceAll("\u0434\u0436", "\u045F")
    			;
    }
}
