/*
 * Stand-in for the app's server, written from the client's expectations: Serbian Latin ↔ Cyrillic
 * transliteration, for the Cyrillic ("Alt") document pages and script-insensitive search.
 */
package lexserver;

final class Translit {

    private static final String[] LATIN = {
            "Lj", "LJ", "lj", "Nj", "NJ", "nj", "Dž", "DŽ", "dž",
            "A", "B", "V", "G", "D", "Đ", "E", "Ž", "Z", "I", "J", "K", "L", "M", "N", "O", "P", "R",
            "S", "T", "Ć", "U", "F", "H", "C", "Č", "Š",
            "a", "b", "v", "g", "d", "đ", "e", "ž", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r",
            "s", "t", "ć", "u", "f", "h", "c", "č", "š"};

    private static final String[] CYRILLIC = {
            "Љ", "Љ", "љ", "Њ", "Њ", "њ", "Џ", "Џ", "џ",
            "А", "Б", "В", "Г", "Д", "Ђ", "Е", "Ж", "З", "И", "Ј", "К", "Л", "М", "Н", "О", "П", "Р",
            "С", "Т", "Ћ", "У", "Ф", "Х", "Ц", "Ч", "Ш",
            "а", "б", "в", "г", "д", "ђ", "е", "ж", "з", "и", "ј", "к", "л", "м", "н", "о", "п", "р",
            "с", "т", "ћ", "у", "ф", "х", "ц", "ч", "ш"};

    static String toCyrillic(String s) {
        return map(s, LATIN, CYRILLIC);
    }

    static String toLatin(String s) {
        return map(s, CYRILLIC, LATIN);
    }

    /** Replaces, at each position, the first entry of from that starts there (digraphs come first). */
    private static String map(String s, String[] from, String[] to) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        next:
        while (i < s.length()) {
            for (int k = 0; k < from.length; k++) {
                if (s.startsWith(from[k], i)) {
                    out.append(to[k]);
                    i += from[k].length();
                    continue next;
                }
            }
            out.append(s.charAt(i++));
        }
        return out.toString();
    }
}
