/*
 * Pins down the choices the ticket makes from the order JSON: the logo, the optional lines, the
 * source and sink, where item rows come from, how numbers print, and when the oil and stamp blocks
 * appear. Each test edits a fresh copy of the sample order and reads the Citizen output as text.
 * The helpers here reach billing_entity.id and field_ticket.meta.
 */
package com.braritec.dpsdispatch.functions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every ticket rests on, read off the Citizen ticket, whose output is plain text. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {

    /**
     * org.json's put removes the key when the value is null, so withEntityId(null) leaves the
     * entity with no id at all.
     */
    private static String withEntityId(Object id) throws Exception {
        JSONObject order = Tickets.order();
        order.getJSONObject("billing_entity").put("id", id);
        return Tickets.citizen(order, true);
    }

    private static JSONObject meta(JSONObject order) throws Exception {
        return order.getJSONObject("field_ticket").getJSONObject("meta");
    }

    @Test
    public void theLogoFollowsTheBillingEntityId() throws Exception {
        // The hyphenated id, the number 14133 and the text "99" each give their own logo colour.
        // An unknown id and a missing one share the test page's default logo. With no id, the
        // phone and address lines are gone as well, and Work Order follows the logo at once.
        assertTrue(withEntityId("14133-13613").startsWith("[image 240x80 #b01c1c]\n"));
        assertTrue(withEntityId(14133).startsWith("[image 240x80 #1b7a2e]\n"));
        assertTrue(withEntityId("99").startsWith("[image 240x80 #1f3a93]\n"));
        assertTrue(withEntityId(null).startsWith("[image 240x80 #1f3a93]\nWork Order: "));
    }

    @Test
    public void gaugeLinesPrintOnlyWhenTheirFlagReadsOne() throws Exception {
        // The sample's flags, the text "1" and the number 1, print both lines (see CitizenTicketTest).
        JSONObject order = Tickets.order();
        // A boolean true does not count as one, and the bottom flag is removed, so neither gauge
        // line prints.
        meta(order).put("require_top_gauge", true).remove("require_bottom_gauge");
        String ticket = Tickets.citizen(order, true);
        assertFalse(ticket.contains("Gauge"));
    }

    @Test
    public void sourceAndSinkTakeTheLastMatchingEntry() throws Exception {
        // With the source id "8", Source prints with an empty value. The appended sink is expected
        // in place of the sample's East sink, so when several entries match, the later one wins.
        JSONObject order = Tickets.order().put("storages_id_source", "8");
        order.getJSONArray("possible_sinks").put(new JSONObject().put("id", 31).put("name", "Crude Terminal West"));
        String ticket = Tickets.citizen(order, true);

        Tickets.assertInOrder(ticket, "    Source: \n", "Sink: Crude Terminal West\n");
    }

    @Test
    public void theReturnLineNeedsTheTimeAndTheFlag() throws Exception {
        JSONObject order = Tickets.order();
        // Either a missing return_time or the flag set to the text "0" is enough to drop the
        // Returned line.
        order.remove("return_time");
        assertFalse(Tickets.citizen(order, true).contains("Returned"));

        order = Tickets.order();
        meta(order).put("require_return_timestamp", "0");
        assertFalse(Tickets.citizen(order, true).contains("Returned"));
    }

    @Test
    public void itemsComeFromPricedItemsOrTheFieldTicket() throws Exception {
        JSONObject order = Tickets.order();
        // priced_items stored as a JSON string is parsed into the same rows and Total as the array
        // form.
        order.put("priced_items", order.getJSONArray("priced_items").toString());
        Tickets.assertInOrder(Tickets.citizen(order, true), "Crude Haul  |  120 | $2.50 | $300.00\n", "Total: $427.5\n");

        // JSON null falls back to the field_ticket items, shown here with qty only, since
        // showPrices is false; qty keeps its four decimals.
        order = Tickets.order().put("priced_items", JSONObject.NULL);
        Tickets.assertInOrder(Tickets.citizen(order, false), "--QTY--\nCrude Oil  |  118.7500\n---");
    }

    @Test
    public void quantitiesAndPricesFollowTheirFormats() throws Exception {
        // qty and price_each print exactly as given, so "120.00" and "0.1" keep their digits.
        // Total sums price_sum and drops trailing zeros: 12.00 + 28.00 prints as $40, and the
        // sample's 300.00 + 127.50 as $427.5.
        JSONObject order = Tickets.order().put("priced_items", new JSONArray()
                .put(new JSONObject().put("name", "Standby").put("qty", "120.00").put("price_each", "0.1").put("price_sum", "12.00"))
                .put(new JSONObject().put("name", "Fuel").put("qty", "3").put("price_each", "9.5").put("price_sum", "28.00")));
        Tickets.assertInOrder(Tickets.citizen(order, true), "Standby  |  120.00 | $0.1 | $12.00\n", "Fuel  |  3 | $9.5 | $28.00\n",
                "Total: $40\n");

        // With prices off, the header keeps only ITEM and QTY, and no dollar sign or Total appears
        // anywhere.
        String unpriced = Tickets.citizen(Tickets.order(), false);
        Tickets.assertInOrder(unpriced, "ITEM--------|--QTY--\n", "Crude Haul  |  120\nWait Time  |  1.5000\n");
        assertFalse(unpriced.contains("$"));
        assertFalse(unpriced.contains("Total"));
    }

    @Test
    public void theOilBlockNeedsAnOilJobAnOilObjectAndATank() throws Exception {
        JSONObject order = Tickets.order();
        // Gross BBL is cut to a whole number, not rounded: 98.7500 gives 98, as the sample's
        // 118.7500 gives 118. A missing net_bbl prints NA.
        order.getJSONObject("field_ticket").put("items", new JSONArray()
                .put(new JSONObject().put("qty", "30.1000")).put(new JSONObject().put("qty", "98.7500")));
        order.getJSONObject("field_ticket").getJSONObject("oil").remove("net_bbl");
        Tickets.assertInOrder(Tickets.citizen(order, true), "Gross BBL: 98\n  Net BBL: NA\n");

        order = Tickets.order();
        // A job type of "water", an empty array in place of the oil object, and an empty
        // tank_number each remove the whole oil block.
        order.getJSONObject("job").put("type", "water");
        assertFalse(Tickets.citizen(order, true).contains("Tank Number"));

        order = Tickets.order();
        order.getJSONObject("field_ticket").put("oil", new JSONArray());
        assertFalse(Tickets.citizen(order, true).contains("Tank Number"));

        order = Tickets.order();
        order.getJSONObject("field_ticket").getJSONObject("oil").put("tank_number", "");
        assertFalse(Tickets.citizen(order, true).contains("Tank Number"));
    }

    @Test
    public void theStampBoxOnlyWhenRequired() throws Exception {
        JSONObject order = Tickets.order();
        // With the stamp flag "0", the ticket ends right after Net BBL with the dashed rule and
        // the 60-unit feed. The 1000-unit feed and both stamp labels are skipped.
        meta(order).put("require_company_stamp", "0");
        String ticket = Tickets.citizen(order, true);

        assertFalse(ticket.contains("Company Stamp"));
        assertTrue(ticket.endsWith("Net BBL: 116.40\n------------------------------------------------\n[feed 60]\n"));
    }
}
