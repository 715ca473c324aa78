/*
 * Checks the PrinterInstance path, whose stub writes text as it is and shows printer and font
 * settings as bracketed markers. That lets a test see that labels are bold and values plain by
 * where the markers fall. Every print must end with doAfterPrint's end-of-job line, even a ticket
 * that stops early at a missing key. Names that run too long are expected to switch to the
 * alternate font.
 */
package com.braritec.dpsdispatch.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.printer.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmniTicketTest {

    /**
     * These match the stub's setFont(font, width, height, bold, underline) marker: BOLD sets bold
     * to 1, PLAIN clears it, and ALTERNATE selects font 1 with bold off.
     */
    private static final String BOLD = "[font 0,0,0,1,0]";
    private static final String PLAIN = "[font 0,0,0,0,0]";
    private static final String ALTERNATE = "[font 1,0,0,0,0]";

    @Test
    public void printsTheWholeTicketAndEndsTheJob() throws Exception {
        String ticket = Tickets.omni(Tickets.order());

        // Each value is expected right after a PLAIN marker that follows its bold label. The phone
        // line sits between setPrinter markers with value 1 and then 0.
        Tickets.assertInOrder(ticket, "[image 240x80 #b01c1c CENTER]\n", "[printer 13,1]", "555-014-2200\n",
                "[printer 13,0]" + BOLD + "Work Order: " + PLAIN + "WO-20417\n",
                "Customer: " + PLAIN + "Red Mesa Operating\n", "Driver: " + PLAIN + "Dana Reyes\n",
                "Source: " + PLAIN + "Mesa 14 Tank Battery\n", "Top Gauge: " + PLAIN + "12'4\"\n",
                "Sink: " + PLAIN + "Crude Terminal East\n", "Returned: 2026-12-14 10:05\n",
                "Crude Haul" + PLAIN + "  |  120 | $2.50 | $300.00\n", "Total: " + PLAIN + "$427.5\n",
                "Tank Number: " + PLAIN + "T-4471\n", "Gross BBL: " + PLAIN + "118\n", "Net BBL: " + PLAIN + "116.40\n",
                "Company Stamp:\n");
        // Line feeds and then doAfterPrint's marker are the last output of the ticket.
        assertTrue(ticket.endsWith("\n\n\n\n[end of job]\n"));
    }

    @Test
    public void printsTheTestPage() throws Exception {
        ByteArrayOutputStream paper = new ByteArrayOutputStream();
        ApiFunctions.sendPrinterTestOmni(new PrinterInstance(new PrintStream(paper, true, "UTF-8")), Tickets.context());
        // The test page centres the default logo, then writes its text with font width 1, height 2
        // and bold, under the same setPrinter marker that the phone line uses.
        assertEquals("[image 240x80 #1f3a93 CENTER]\n[printer 13,1][font 0,1,2,1,0]\n\nPrint Test\n\n\n\n[end of job]\n",
                paper.toString("UTF-8"));
    }

    // The ticket stops at the key that is missing, the job still ends, and nothing is thrown.
    @Test
    public void aMissingKeyStopsTheTicketAndStillEndsTheJob() throws Exception {
        JSONObject order = Tickets.order();
        // Without unload_time the print stops right after the bold Unloaded label and its PLAIN
        // marker, and its value is never written. The job is still ended.
        order.remove("unload_time");
        String ticket = Tickets.omni(order);

        assertTrue(ticket.endsWith("Sink: " + PLAIN + "Crude Terminal East\n" + BOLD + "    Unloaded: " + PLAIN + "[end of job]\n"));
    }

    @Test
    public void longNamesSwitchToTheAlternateFont() throws Exception {
        // The item names mark the switch point: "Crude Haul, Night Run" has 21 characters and gets
        // ALTERNATE, while "Crude Haul, Day Runs" has 20 and stays PLAIN. The 21-character
        // customer also gets ALTERNATE, where the sample's 18-character customer stays plain.
        String longSource = "Mesa 14 Tank Battery, Lease Road 9";
        String longSink = "Crude Terminal East, Gate 4 Dock B";
        JSONObject order = Tickets.order().put("customer", "Red Mesa Operating LP");
        order.getJSONArray("possible_sources").getJSONObject(1).put("name", longSource);
        order.getJSONArray("possible_sinks").getJSONObject(1).put("name", longSink);
        // These items carry only names, no qty or prices; only how each name's font is set is
        // checked.
        order.put("priced_items", new JSONArray()
                .put(new JSONObject().put("name", "Crude Haul, Night Run"))
                .put(new JSONObject().put("name", "Crude Haul, Day Runs")));
        String ticket = Tickets.omni(order);

        Tickets.assertInOrder(ticket, "Customer: " + PLAIN + ALTERNATE + "Red Mesa Operating LP\n",
                "Job Name: " + ALTERNATE + "Mesa 14-2 Haul\n",
                "Source: " + PLAIN + ALTERNATE + longSource + "\n",
                "Sink: " + PLAIN + ALTERNATE + longSink + "\n",
                ALTERNATE + "Crude Haul, Night Run" + PLAIN + "\n",
                PLAIN + "Crude Haul, Day Runs" + PLAIN + "\n");
    }
}
