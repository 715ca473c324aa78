/*
 * Checks the Citizen ESC/POS path through the stub printer, which turns every call into plain
 * text, so a whole ticket can be compared as a string. Tickets.citizen runs the sample order with
 * the sample driver. assertInOrder only needs each fragment to appear after the one before it, so
 * the lines between fragments may change without breaking these tests.
 */
package com.braritec.dpsdispatch.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.citizen.sdk.ESCPOSPrinter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CitizenTicketTest {

    @Test
    public void printsTheWholeTicket() throws Exception {
        String ticket = Tickets.citizen(Tickets.order(), true);

        Tickets.assertInOrder(ticket, "[image 240x80 #b01c1c]\n", "555-014-2200\n", "Midland TX, 79701\n",
                "Work Order: WO-20417\n", "Customer: Red Mesa Operating\n", "Job Name: Mesa 14-2 Haul\n",
                "Driver: Dana Reyes\n", "Trailer: Tanker 7 (Capacity: 130)\n", "Source: Mesa 14 Tank Battery\n",
                "Top Gauge: 12'4\"\n", "Bottom Gauge: 2'1\"\n", "Sink: Crude Terminal East\n",
                "Returned: 2026-12-14 10:05\n", "|--QTY--| --RATE---|--FEE--|\n",
                "Crude Haul  |  120 | $2.50 | $300.00\n", "Wait Time  |  1.5000 | $85.00 | $127.50\n",
                "Total: $427.5\n", "Tank Number: T-4471\n", "Observed Gravity: 39.8\n", "Seal On\nNumber: S-1103\n",
                "Gross BBL: 118\n", "Net BBL: 116.40\n", "Company Stamp: \n[feed 1000]\nCompany Stamp:\n");
        // The stamp box closes with a dashed rule and a 60-unit feed, the last thing written to
        // the paper.
        assertTrue(ticket.endsWith("------\n[feed 60]\n"));
    }

    @Test
    public void printsTheTestPage() throws Exception {
        ByteArrayOutputStream paper = new ByteArrayOutputStream();
        ApiFunctions.sendDataCitizenPrinterTest(576, new ESCPOSPrinter(new PrintStream(paper, true, "UTF-8")), Tickets.context());
        // This is an exact match: the default logo, the same colour an unknown entity id gets,
        // then bare text with no newline or feed after it.
        assertEquals("[image 240x80 #1f3a93]\nPrint Test", paper.toString("UTF-8"));
    }

    // The field ticket's items carry no prices: with showPrices their rows print without rate and
    // fee, and the ticket goes on to the end.
    @Test
    public void unpricedItemsWithPricesShownPrintTheWholeTicket() throws Exception {
        // priced_items given as text is parsed as JSON, so "[]" is an empty list; rows then come
        // from field_ticket with quantity only, and Total reads $0.
        JSONObject order = Tickets.order().put("priced_items", "[]");
        String ticket = Tickets.citizen(order, true);

        Tickets.assertInOrder(ticket, "--FEE--|\n", "Crude Oil  |  118.7500\n", "Total: $0\n", "Tank Number: T-4471\n",
                "[feed 1000]\n");
        assertTrue(ticket.endsWith("[feed 60]\n"));
    }
}
