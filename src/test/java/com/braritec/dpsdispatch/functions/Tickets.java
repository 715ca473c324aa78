/*
 * Gives the tests one way to run each printer path on the sample order and driver and to read back
 * what came out. The Citizen and PrinterInstance stubs write into a UTF-8 PrintStream over a byte
 * buffer, which is decoded again as UTF-8. Star commands come back as bytes and are reduced to
 * text by text. assertInOrder and endsWithCut are the checks the other tests build on.
 */
package com.braritec.dpsdispatch.functions;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.citizen.sdk.ESCPOSPrinter;
import com.printer.sdk.PrinterInstance;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Runs the prints as the app does, on the sample order, and gives back what was printed. */
class Tickets {

    /**
     * Each call parses the resource again, so a test may edit the returned object freely without
     * affecting later calls.
     */
    static JSONObject order() throws Exception {
        return sample("/sample-order.json");
    }

    static JSONObject driver() throws Exception {
        return sample("/sample-driver.json");
    }

    static Context context(){
        return RuntimeEnvironment.getApplication();
    }

    static String citizen(JSONObject order, boolean showPrices) throws Exception {
        ByteArrayOutputStream paper = new ByteArrayOutputStream();
        ApiFunctions.sendDataCitizen(576, new ESCPOSPrinter(new PrintStream(paper, true, "UTF-8")), context(), order, driver(), showPrices);
        return paper.toString("UTF-8");
    }

    static String omni(JSONObject order) throws Exception {
        ByteArrayOutputStream paper = new ByteArrayOutputStream();
        // showPrices is always true here, so omni cannot produce an unpriced ticket.
        ApiFunctions.sendDataOmniPrinter(new PrinterInstance(new PrintStream(paper, true, "UTF-8")), context(), order, driver(), true);
        return paper.toString("UTF-8");
    }

    // The printable text of Star commands, with every control byte turned into a space.
    static String text(byte[] commands){
        StringBuilder text = new StringBuilder();
        for (byte b : commands) {
            // Java bytes are signed, so every byte from 0x80 up is negative and also becomes a
            // space. The result keeps exactly one character per byte.
            text.append(b >= 0x20 && b < 0x7f ? (char) b : ' ');
        }
        return text.toString();
    }

    // The SDK's own partial cut, which ends every Star print.
    static boolean endsWithCut(byte[] commands){
        // The expected cut is built with the Star SDK rather than hard-coded. An array shorter
        // than the cut gives false before copyOfRange is reached.
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        byte[] cut = builder.getCommands();
        return commands.length >= cut.length && Arrays.equals(cut, Arrays.copyOfRange(commands, commands.length - cut.length, commands.length));
    }

    static void assertInOrder(String text, String... parts){
        // Each part is searched from the end of the previous match. So parts cannot overlap, and
        // repeated text must appear as often as it is listed. A failure shows the whole text.
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("missing, or out of order: " + part + "\n" + text, found >= 0);
            at = found + part.length();
        }
    }

    private static JSONObject sample(String name) throws Exception {
        // The leading slash resolves the name from the classpath root. A missing resource gives a
        // null stream, and the read then fails with NullPointerException.
        try (InputStream in = Tickets.class.getResourceAsStream(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
