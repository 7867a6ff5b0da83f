package pdfservice;

import com.dormeren.android.FreeformPath;
import com.dormeren.android.Point;
import com.dormeren.android.Signature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PDF web service that AgreementSigning posts to, which can't be had here: a
 * small server on 127.0.0.1 that answers the form POST with a PDF made with PDFBox from the
 * fields it receives (names, promises, contact details, time, location and both signatures).
 * Start it with a port (0 takes a free one); AgreementSigning finds it through the setting
 * PDF_SERVICE_URL.
 */
public final class PdfService {

    private static final float MARGIN = 50;
    private final HttpServer server;

    public PdfService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("PDF service at " + new PdfService(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/hancock_pdf";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] answer;
            int status = 200;
            try {
                answer = makePdf(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            } catch (RuntimeException e) {
                status = 400;
                answer = ("Bad agreement: " + e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        if (!fields.containsKey("host_name")) {
            throw new IllegalArgumentException("no host_name");
        }
        return fields;
    }

    private static byte[] makePdf(Map<String, String> f) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                Writer writer = new Writer(content, page.getMediaBox().getHeight() - MARGIN);
                writer.line(16, "Agreement between " + f.get("host_name") + " and " + f.get("guest_name"));
                if (f.containsKey("timestamp")) {
                    writer.line(10, "Signed " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(Long.parseLong(f.get("timestamp")))));
                }
                if (f.containsKey("latitude")) {
                    writer.line(10, "Location " + f.get("latitude") + ", " + f.get("longitude") + " (within " + f.get("accuracy") + " m)");
                }
                for (String side : new String[]{"host", "guest"}) {
                    writer.y -= 12;
                    writer.line(13, f.get(side + "_name"));
                    for (String line : String.valueOf(f.get(side + "_promise")).split("\n")) {
                        writer.line(11, line);
                    }
                    writer.line(10, f.get(side + "_email_address") + "  " + f.get(side + "_phone_number"));
                    writer.line(10, f.get(side + "_mailing_address"));
                    writer.signature(f.get(side + "_signature"));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Writes lines and signatures down the page from the top. */
    private static final class Writer {
        private final PDPageContentStream content;
        private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private float y;

        Writer(PDPageContentStream content, float top) {
            this.content = content;
            this.y = top;
        }

        void line(float size, String text) throws IOException {
            y -= size * 1.5f;
            content.beginText();
            content.setFont(font, size);
            content.newLineAtOffset(MARGIN, y);
            // Helvetica shows Latin-1 only.
            content.showText(String.valueOf(text).replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
            content.endText();
        }

        /** Draws the strokes fitted into a 240 x 80 box, or leaves a blank line for none. */
        void signature(String serialized) throws IOException {
            y -= 90;
            if (serialized == null) {
                return;
            }
            Signature signature = Signature.deserializeSignature(serialized);
            Point min = signature.getMinPoint();
            double scale = Math.min(240 / Math.max(signature.getWidth(), 1), 80 / Math.max(signature.getHeight(), 1));
            for (FreeformPath path : signature.getPaths()) {
                boolean first = true;
                for (Point point : path.getPoints()) {
                    float x = (float) (MARGIN + (point.getX() - min.getX()) * scale);
                    float py = (float) (y + 80 - (point.getY() - min.getY()) * scale);
                    if (first) {
                        content.moveTo(x, py);
                    } else {
                        content.lineTo(x, py);
                    }
                    first = false;
                }
                content.stroke();
            }
        }
    }
}
