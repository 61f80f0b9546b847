/*
 * Reads a cell range from a Google Sheets spreadsheet with an API key and returns it as JSON-style
 * text of rows. Each call builds a new Sheets client and fetches the values. It then rewrites the
 * cells in place so that the nested list's toString yields the result.
 */
package com.dallatra.googlesheetlib;

import android.util.Log;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.List;

public class Plugin {
    public static String GetSheetData(String apiKey, String spreadsheetId, String range) {
        NetHttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The root URL can be overridden through the googlesheetlib.rootUrl system property, which
        // lets requests go to another endpoint.
        Sheets service = new Sheets.Builder(transport, jsonFactory, null).setApplicationName("Google Sheet Reader").setRootUrl(System.getProperty("googlesheetlib.rootUrl", Sheets.DEFAULT_ROOT_URL)).build();

        ValueRange response = null;
        try {
            response = service.spreadsheets().values().get(spreadsheetId, range).setKey(apiKey).execute();
            List<List<Object>> sheetData = response.getValues();
            // A range with no values has no value list; it gives an empty array.
            if (sheetData == null) {
                return "[]";
            }

            // Empty cells become null, all other cells become JSON strings
            int numRows = sheetData.size();
            for (int i = 0; i < numRows; i++) {
                List<Object> internalLst = sheetData.get(i);
                int numFields = internalLst.size();
                for (int j = 0; j < numFields; j++) {
                    if ("".equals(internalLst.get(j))) {
                        internalLst.set(j, null);
                    } else {
                        // A cell "ab" becomes the quoted, escaped text "ab", so a row ab followed
                        // by an empty cell prints as ["ab", null].
                        internalLst.set(j, jsonFactory.toString(internalLst.get(j).toString()));
                    }
                }
            }
            return sheetData.toString();
        } catch (IOException e) {
            // Callers must check for null, since any request failure only logs under the tag
            // Unity.
            Log.e("Unity", "E = " + e.getLocalizedMessage());
            return null;
        }
    }
}
