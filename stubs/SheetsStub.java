// Stand-in for Google's Sheets API v4 spreadsheets.values.get, which these machines can't reach.
// Serves GET /v4/spreadsheets/{spreadsheetId}/values/{range}?key=... from CSV files:
// <data-folder>/<spreadsheetId>/<sheet name>.csv. Start: java stubs/SheetsStub.java <port> <data-folder> <api-key>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SheetsStub
{
    private static final Pattern A1 = Pattern.compile("([A-Z]*)(\\d*)(?::([A-Z]*)(\\d*))?");

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("Sheets stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, File data, String apiKey) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v4/spreadsheets/", exchange -> handle(exchange, data, apiKey));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File data, String apiKey) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String key = null;
        // Only the key parameter is read here. Others such as majorDimension or valueRenderOption
        // are ignored, whereas the real Sheets API honours them, so these replies are always
        // row-major.
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("key="))
                key = decode(pair.substring(4));
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        if (parts.length != 6 || !parts[4].equals("values"))
        {
            reply(exchange, 404, error(404, "Not found", "NOT_FOUND"));
            return;
        }
        // A request with no key gets this same 400 here, while the real API answers a missing key
        // with 403 PERMISSION_DENIED.
        if (!apiKey.equals(key))
        {
            reply(exchange, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"));
            return;
        }
        File book = new File(data, decode(parts[3]));
        String[] sheets = book.list((dir, name) -> name.endsWith(".csv"));
        if (sheets == null)
        {
            reply(exchange, 404, error(404, "Requested entity was not found.", "NOT_FOUND"));
            return;
        }
        Arrays.sort(sheets);
        String range = decode(parts[5]), sheet = null, cells = range;
        int bang = range.lastIndexOf('!');
        if (bang >= 0)
        {
            sheet = range.substring(0, bang).replaceAll("^'(.*)'$", "$1").replace("''", "'");
            cells = range.substring(bang + 1);
        }
        else if (new File(book, range + ".csv").isFile())
        {
            sheet = range;
            cells = "";
        }
        else if (sheets.length > 0)
            sheet = sheets[0].substring(0, sheets[0].length() - 4);
        Matcher m = A1.matcher(cells);
        File file = new File(book, sheet + ".csv");
        if (sheet == null || !file.isFile() || !m.matches() || (bang >= 0 && cells.isEmpty()))
        {
            reply(exchange, 400, error(400, "Unable to parse range: " + range, "INVALID_ARGUMENT"));
            return;
        }
        List<List<String>> rows = parseCsv(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        int none = Integer.MAX_VALUE - 1;
        int left = column(m.group(1), 0), top = row(m.group(2), 0);
        int right = column(m.group(3) != null ? m.group(3) : m.group(1), none);
        int bottom = row(m.group(3) != null ? m.group(4) : m.group(2), none);
        List<String> values = new ArrayList<>();
        int height = 0, width = 0;
        for (int r = top; r <= bottom && r < rows.size(); r++)
        {
            List<String> row = rows.get(r);
            int end = Math.min(right + 1, row.size());
            while (end > left && row.get(end - 1).isEmpty())
                end--;
            List<String> quoted = new ArrayList<>();
            for (int c = left; c < end; c++)
                quoted.add(quote(row.get(c)));
            values.add("[" + String.join(", ", quoted) + "]");
            if (end > left)
            {
                height = values.size();
                width = Math.max(width, end - left);
            }
        }
        // For a bare sheet name this reports only the extent of the data, such as A1:C2, while the
        // real API reports the sheet's whole grid.
        String a1 = cells.isEmpty() ? "A1:" + letters(Math.max(width, 1) - 1) + Math.max(height, 1) : cells;
        String name = sheet.matches("\\w+") ? sheet : "'" + sheet.replace("'", "''") + "'";
        reply(exchange, 200, "{\n  \"range\": " + quote(name + "!" + a1) + ",\n  \"majorDimension\": \"ROWS\""
                + (height > 0 ? ",\n  \"values\": [\n    " + String.join(",\n    ", values.subList(0, height)) + "\n  ]" : "") + "\n}\n");
    }

    private static int row(String digits, int none)
    {
        return digits.isEmpty() ? none : Integer.parseInt(digits) - 1;
    }

    private static int column(String letters, int none)
    {
        if (letters.isEmpty())
            return none;
        int n = 0;
        for (char ch : letters.toCharArray())
            n = n * 26 + ch - 'A' + 1;
        return n - 1;
    }

    private static String letters(int column)
    {
        return (column >= 26 ? letters(column / 26 - 1) : "") + (char) ('A' + column % 26);
    }

    // Fields split by commas and lines; a double-quoted field may hold commas, line breaks and "" for a quote.
    private static List<List<String>> parseCsv(String text)
    {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (quoted && ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
                field.append(text.charAt(++i));
            else if (ch == '"')
                quoted = !quoted;
            else if (quoted || (ch != ',' && ch != '\n' && ch != '\r'))
                field.append(ch);
            else if (ch == ',')
            {
                row.add(field.toString());
                field.setLength(0);
            }
            else if (ch == '\n')
            {
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            }
        }
        if (field.length() > 0 || !row.isEmpty())
        {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String decode(String text)
    {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String quote(String text)
    {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray())
            out.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return out.append('"').toString();
    }

    private static String error(int code, String message, String status)
    {
        return "{\n  \"error\": {\n    \"code\": " + code + ",\n    \"message\": " + quote(message) + ",\n    \"status\": \"" + status + "\"\n  }\n}\n";
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
