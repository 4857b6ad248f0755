/*
 * Stand-in for the app's server, written from the client's expectations: the HTML pages a
 * document's URLs point at (text, metadata, remark, about-act, marked, correction), in Latin and,
 * transliterated, in Cyrillic; a form's PDF.
 */
package lexserver;

import lexserver.Store.Doc;
import lexserver.Store.Domain;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.paragraf.android.paragraflex.common.utils.CharConvertor;

final class Pages {

    private final Store store;
    private final Domain d;
    private final Doc x;
    private final boolean cyrillic;
    private final StringBuilder html = new StringBuilder();

    Pages(Store store, Domain d, Doc x, boolean cyrillic) {
        this.store = store;
        this.d = d;
        this.x = x;
        this.cyrillic = cyrillic;
    }

    /** Escaped text in the page's script. */
    private String t(String s) {
        String text = s == null ? "" : s;
        return Soap.esc(cyrillic ? CharConvertor.latinToCyrilic(text) : text).replace("\"", "&quot;");
    }

    private void p(String tag, String text) {
        html.append('<').append(tag).append('>').append(t(text)).append("</").append(tag).append(">\n");
    }

    private void paragraphs(String text) {
        if (text != null) for (String para : text.split("\n")) if (!para.isBlank()) p("p", para);
    }

    String render(String file) {
        html.append("<!DOCTYPE html>\n<html lang=\"sr\"><head><meta charset=\"UTF-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>").append(t(x.title))
                .append("</title></head>\n<body>\n");
        switch (file) {
            case "text.htm": text(); break;
            case "actmetadeta.htm": about(); break;
            case "remark.htm": p("h2", "Napomena redakcije"); paragraphs(x.remark); break;
            case "aboutact.htm": p("h2", "O propisu"); p("h3", x.title); paragraphs(x.aboutAct); break;
            case "text_f.htm":
                p("h2", "Označene izmene i dopune");
                html.append("<div style=\"background:#fff3a0\">\n");
                paragraphs(x.marked);
                html.append("</div>\n");
                text();
                break;
            case "text_i.htm": p("h2", "Ispravka"); p("h3", x.title); paragraphs(x.correction); break;
            default: throw new IllegalArgumentException(file);
        }
        return html.append("</body></html>\n").toString();
    }

    private void text() {
        p("h1", x.title);
        p("p", x.scope);
        if (x.type == 95000) {
            html.append("<p><a href=\"obrazac.pdf\">").append(t("Obrazac u PDF formatu")).append("</a></p>\n")
                    .append("<table id=\"obrazac_inner\" border=\"1\"><tr><td>").append(t("Naziv obrasca"))
                    .append("</td><td>").append(t(x.title)).append("</td></tr><tr><td>").append(t("Popunjava"))
                    .append("</td><td>").append(t("Obveznik, u dva primerka")).append("</td></tr></table>\n");
        }
        paragraphs(x.text);
        for (Map.Entry<String, String> article : x.articles.entrySet()) {
            p("h3", "Član " + article.getKey());
            paragraphs(article.getValue());
        }
        List<Doc> related = new ArrayList<>(store.related(d, x.id));
        if (!related.isEmpty()) {
            p("h4", "Povezani dokumenti");
            html.append("<ul>\n");
            for (Doc r : related) {
                html.append("<li><a href=\"").append(Store.pageUrl(d, r, cyrillic, "text.htm")).append("\">")
                        .append(t(r.title)).append("</a></li>\n");
            }
            html.append("</ul>\n");
        }
    }

    private void about() {
        p("h2", "Podaci o dokumentu");
        html.append("<table>\n");
        row("Naziv", x.title);
        row("Vrsta dokumenta", store.typeNames.getOrDefault(String.valueOf(x.type), ""));
        row("Izvor", x.scope);
        row("Datum", (String) store.fields(d, null, x).get("date"));
        if (x.year != null) row("Godina / broj", x.year + " / " + x.number);
        if (x.amendment) row("Napomena", "Izmene i dopune propisa");
        if ((x.style & 4) != 0) row("Status", "Prestao da važi");
        html.append("</table>\n<p><a href=\"text.htm\">").append(t("Nazad na tekst")).append("</a></p>\n");
    }

    private void row(String label, String value) {
        html.append("<tr><th align=\"left\">").append(t(label)).append("</th><td>").append(t(value)).append("</td></tr>\n");
    }

    /** A one-page PDF naming the form (ASCII text, standard font). */
    static byte[] pdf(String title) {
        String ascii = Normalizer.normalize(title.replace("đ", "dj").replace("Đ", "Dj"), Normalizer.Form.NFD)
                .replaceAll("[^\\x20-\\x7e]", "").replace("\\", "").replace("(", "").replace(")", "");
        String content = "BT /F1 12 Tf 50 780 Td (" + ascii + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
