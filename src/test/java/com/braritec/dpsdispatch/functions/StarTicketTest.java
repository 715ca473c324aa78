/*
 * Checks the Star path, which returns a command byte array instead of printing. The bytes are
 * reduced to printable ASCII, and the ticket's text is then looked for in order. The ending is
 * compared with a partial cut built by the Star SDK itself. The test page's logo is checked by
 * building the same bitmap command on its own and finding its bytes inside the page.
 */
package com.braritec.dpsdispatch.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.braritec.dpsdispatch.R;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarTicketTest {

    @Test
    public void buildsTheWholeTicket() throws Exception {
        JSONObject order = Tickets.order();
        // The é is expected back as "?", a real question-mark byte, since Tickets.text would turn
        // any other non-ASCII byte into a space; so the character is replaced before it reaches
        // the commands.
        order.getJSONArray("possible_sources").getJSONObject(1).put("name", "Café Tank");
        byte[] commands = ApiFunctions.sendData(StarIoExt.Emulation.StarPRNT, 576, Tickets.context(), order, Tickets.driver(), true);
        String ticket = Tickets.text(commands);

        Tickets.assertInOrder(ticket, "555-014-2200", "Work Order: ", "WO-20417", "Customer: ", "Red Mesa Operating",
                "Driver: ", "Dana Reyes", "Source: ", "Caf? Tank", "Top Gauge: ", "12'4\"", "Sink: ", "Crude Terminal East",
                "Returned: ", "2026-12-14 10:05", "Crude Haul", "120", "$2.50 | $300.00", "Total: ", "$427.5",
                "Tank Number: ", "T-4471", "Gross BBL: ", "118", "Net BBL: ", "116.40", "Company Stamp:");
        assertTrue(Tickets.endsWithCut(commands));
    }

    // An entity without an id gets the placeholder details, whose id picks logo_13612.
    @Test
    public void buildsTheTestPage() throws Exception {
        // The entity starts empty and is expected to hold id "13612" afterwards, so
        // sendDataPrintTest fills in the very object it is given.
        JSONObject billingEntity = new JSONObject();
        byte[] commands = ApiFunctions.sendDataPrintTest(StarIoExt.Emulation.StarPRNT, 576, Tickets.context(), billingEntity);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off the drawable is decoded at its stored pixel size. The expected bytes
        // then match only if the page's logo was decoded and placed the same way.
        options.inScaled = false;
        ICommandBuilder logo = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
        logo.appendBitmapWithAbsolutePosition(BitmapFactory.decodeResource(Tickets.context().getResources(), R.drawable.logo_13612, options), false, 84);
        String page = Tickets.text(commands);

        assertEquals("13612", billingEntity.getString("id"));
        Tickets.assertInOrder(page, Tickets.text(logo.getCommands()), "Test Print");
        assertTrue(Tickets.endsWithCut(commands));
    }

    @Test
    public void aNullOrderGivesTheErrorAndTheCut() throws Exception {
        byte[] commands = ApiFunctions.sendData(StarIoExt.Emulation.StarPRNT, 576, Tickets.context(), null, Tickets.driver(), true);
        String text = Tickets.text(commands);

        // The spaces around the message come from control bytes that Tickets.text turned into
        // spaces, so commands sit on each side of the text.
        assertTrue(text.contains(" ERROR:::: NO WORK ORDER  Please back out and try again. "));
        assertFalse(text.contains("Work Order"));
        assertTrue(Tickets.endsWithCut(commands));
    }
}
