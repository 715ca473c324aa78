/*
 * Builds printed field tickets for one work order from a JSON payload, for three kinds of receipt
 * printer. The Citizen ESCPOSPrinter and the Omni PrinterInstance are driven line by line with
 * direct print calls. The Star path instead appends to an ICommandBuilder and returns the finished
 * byte buffer for the caller to send. Each ticket method follows the same order: logo and billing
 * header, order and crew details, source and sink with optional gauges and return time, an item
 * table with an optional total, an oil section for oil jobs, and an optional company stamp box.
 * The methods share no state; each reads the order, driver and billing objects it is given, and
 * the ticket methods set a logo flag on the passed billing object. Separate test methods print
 * only a logo and a short test line, so a printer connection can be checked without an order.
 */
package com.braritec.dpsdispatch.functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.citizen.sdk.ESCPOSPrinter;
import com.braritec.dpsdispatch.R;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static print routines only: the class has no fields, and its public constructor does
 * nothing, so callers use the methods through the class name.
 */
public class ApiFunctions {

    public ApiFunctions(){

    }
    /**
     * Prints one work order straight to the Citizen printer, so paper advances as each line is
     * sent. The driver object supplies first_name and last_name, and showPrices adds the RATE and
     * FEE columns plus the total line. Every getString or getJSONObject below throws on a missing
     * key. Apart from the header and Gross BBL blocks, which have their own catches, that
     * exception goes to the outer catch, which only prints the stack trace, so the ticket simply
     * stops where the failure happened, with no closing feed.
     */
    public static void sendDataCitizen(int SCREEN_WIDTH, ESCPOSPrinter printer, Context context, JSONObject jsonObject, JSONObject driver, boolean showPrices){
        try{
            // These nested objects, the gauge values and the billing object are all read before
            // the first print call. A payload missing any of them therefore fails before the logo
            // is sent, and nothing reaches the paper.
            JSONObject job = jsonObject.getJSONObject("job");
            JSONObject truck = jsonObject.getJSONObject("truck");
            JSONObject trailer = jsonObject.getJSONObject("trailer");
            JSONObject field_ticket = jsonObject.getJSONObject("field_ticket");
            JSONObject meta = field_ticket.getJSONObject("meta");
            // Both gauge values must exist in meta even when the gauges are not required, because
            // getString throws on a missing key and ends the ticket before anything prints.
            String topGauge = meta.getString("top_gauge_value");
            String bottomGauge = meta.getString("bottom_gauge_value");

            // Gauge values may arrive HTML-escaped, and only these two entities are turned back.
            // "5&rsquo;3&quot;" prints as 5'3", with the curly quote mapped to a plain apostrophe.
            // Any other entity prints as it stands.
            topGauge = topGauge.replace("&rsquo;", "'");
            topGauge = topGauge.replace("&quot;", "\"");
            bottomGauge = bottomGauge.replace("&rsquo;","'");
            bottomGauge = bottomGauge.replace("&quot;", "\"");


            JSONObject billingEntity = jsonObject.getJSONObject("billing_entity");
            Bitmap logo;


            // Sets the flag to true on the caller's own billing object. The logo below is
            // therefore printed, and the company-name line, which prints only when the flag is
            // false, is passed over. The flag also stays set on the object after this method
            // returns.
            billingEntity.put("logo", true);

            try {
                // inScaled false decodes the drawable at its stored pixel size instead of scaling
                // it for the screen density, so the printed logo does not change size from one
                // device to another.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                // The id is tested with contains, not equals, and the branches are tried in order.
                // "13613" misses the first test and gets the second logo. An id such as "113612"
                // also matches the first test. An id with none of the three substrings, or no id
                // at all, falls back to the first logo.
                if(billingEntity.has("id")) {
                    if (billingEntity.getString("id").contains("13612")) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                    } else if (billingEntity.getString("id").contains("13613")) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13613, options);
                    } else if (billingEntity.getString("id").contains("14133")) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_14133, options);
                    }else{
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                    }
                }else{
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                }
                if (billingEntity.getBoolean("logo")){printer.printBitmap(logo, -11, 1, 1);}

                Log.d("API FUNCTIONS", billingEntity.toString());
                // The address block prints only when the billing object has an id. Phone, address,
                // city, state, zip and email must then all be present; the first missing one
                // throws into the inner catch, which drops the rest of the header but lets the
                // ticket body print.
                if(billingEntity.has("id")) {
                    if (!billingEntity.getBoolean("logo")) {
                        printer.printText(billingEntity.getString("company") + "\n\n", 1, 8, 1);
                    }
                    printer.printText(billingEntity.getString("phone") + "\n", 1, 8, 1);
                    printer.printText(billingEntity.getString("address") + "\n", 1, 8, 0);
                    printer.printText(billingEntity.getString("city"), 1, 8, 0);
                    printer.printText(" "  + billingEntity.getString("state") + ", ", 1, 8, 0);
                    printer.printText(billingEntity.getString("zip") + "\n", 1, 8, 0);
                    printer.printText(billingEntity.getString("email") + "\n\n", 1, 8, 0);
                }

            }catch(Exception e){
                // Header failures are logged and swallowed here, so a faulty billing record costs
                // only the header lines; the work order body below still prints.
                e.printStackTrace();
                Log.d("API FUNCTIONS", e.getMessage());

            }


            // From here on, labels are sent with attribute 8 and values with 0. Labels are
            // space-padded so their colons fall in one column, as "Work Order: " and "    Driver:
            // " show.
            printer.printText("Work Order: ", 0, 8, 0);
            printer.printText(jsonObject.getString("id") + "\n", 2, 0, 0);
            printer.printText("  Customer: ", 0, 8, 0);
            printer.printText(jsonObject.getString("customer") + "\n", 0, 0, 0);
            printer.printText("  Job Type: ", 0, 8, 0);
            printer.printText(job.getString("type") + "\n", 0, 0, 0);
            printer.printText("  Job Name: ", 0, 8, 0);
            printer.printText(job.getString("name") + "\n", 0, 0, 0);
            printer.printText("    Driver: ", 0, 8, 0);
            // The driver name comes from the separate driver object, not from the order, so both
            // name keys must exist there or the ticket stops at this line.
            printer.printText(driver.getString("first_name") + " " + driver.getString("last_name") + "\n", 0, 0, 0);

            printer.printText("     Truck: ", 0, 8, 0);
            printer.printText(truck.getString("name") + "\n",0,0,0);

            printer.printText("   Trailer: ", 0, 8, 0);
            // Capacity is printed as given, in parentheses after the trailer name: a trailer named
            // T-12 with capacity 130 prints "T-12 (Capacity: 130)".
            printer.printText(trailer.getString("name") + " (Capacity: " + trailer.getString("capacity") +")\n", 0, 0, 0);

            printer.printText("--------------------------------------------\n", 0, 8, 0);

            // Finds the source name by comparing storages_id_source with each entry's id as
            // strings. getString turns a numeric id 7 into "7", so numeric and string ids compare
            // alike. The loop does not stop at a match, so with duplicate ids the last entry wins.
            // With no match, the label prints with an empty value.
            JSONArray jsonArray = jsonObject.getJSONArray("possible_sources");
            String id = jsonObject.getString("storages_id_source");

            String source = "";
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject j = jsonArray.getJSONObject(i);
                if(j.getString("id").equals(id)){
                    source = j.getString("name");
                }
            }

            printer.printText("    Source: ", 0, 8, 0);
            printer.printText(source+"\n",0,0,0);

            printer.printText("    Loaded: ", 0, 8, 0);
            printer.printText(jsonObject.getString("load_time")+"\n",0,0,0);

            // Each gauge line prints only when its flag reads exactly "1". A numeric 1 also
            // matches, since getString turns it into "1", but "true" does not. The top gauge adds
            // its own short divider first, so when only the bottom gauge is required, no divider
            // precedes it.
            if(meta.has("require_top_gauge")) {
                if(meta.getString("require_top_gauge").equals("1")) {
                    printer.printText("    ---------------------\n", 0, 8, 0);
                    printer.printText("       Top Gauge: ", 0, 8, 0);
                    printer.printText(topGauge + "\n", 0, 0, 0);
                }
            }

            if(meta.has("require_bottom_gauge")) {
                if(meta.getString("require_bottom_gauge").equals("1")) {
                    printer.printText("    Bottom Gauge: ", 0, 8, 0);
                    printer.printText(bottomGauge + "\n", 0, 0, 0);
                }
            }

            printer.printText("    ----------------------------------------\n", 0, 0, 0);

            // Same lookup as for the source, reusing id and jsonArray for the sink list: the last
            // matching entry wins, and no match prints an empty sink name.
            id = jsonObject.getString("storages_id_sink");
            jsonArray = jsonObject.getJSONArray("possible_sinks");

            String sink = "";
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject j = jsonArray.getJSONObject(i);
                if(j.getString("id").equals(id)){
                    sink = j.getString("name");
                }
            }

            printer.printText("        Sink: ", 0, 8, 0);
            printer.printText(sink+"\n",0,0,0);

            printer.printText("    Unloaded: ", 0, 8, 0);
            printer.printText(jsonObject.getString("unload_time")+"\n",0,0,0);

            // The return line needs three things: a return_time key on the order, a
            // require_return_timestamp key in meta, and that flag equal to "1". A return_time
            // without the flag is left off the ticket.
            if(jsonObject.has("return_time")){
                if(meta.has("require_return_timestamp")) {
                    if (meta.getString("require_return_timestamp").equals("1")) {
                        printer.printText("----------------------------------------\n", 0, 0, 0);
                        printer.printText("Returned: ", 0, 0, 0);
                        printer.printText(jsonObject.getString("return_time") + "\n", 0, 0, 0);
                    }
                }
            }



            printer.printText("------------------------------------------------\n", 0, 0, 0);

            // Header row of the item table: dash runs with the column names sent under the label
            // attribute. The RATE and FEE columns are added only when showPrices is set; otherwise
            // the row ends right after QTY.
            printer.printText("|------", 0,0,0);
            printer.printText("ITEM", 0,8,0);
            printer.printText("--------|--", 0, 0, 0);
            printer.printText("QTY", 0,8,0);
            printer.printText("--", 0, 0, 0);
            if(showPrices) {
                printer.printText("| --", 0, 0, 0);
                printer.printText("RATE", 0,8,0);
                printer.printText("---|--", 0, 0, 0);
                printer.printText("FEE",0,8,0);
                printer.printText("--|\n", 0, 0, 0);
            }else{
                printer.printText("\n", 0,0,0);
            }

            // Every item's price_sum is added here whether or not prices are shown; the sum
            // reaches the paper only on the showPrices total line.
            float total = 0;
            // Last raw quantity seen; reused as the Gross BBL fallback
            String qty = "NA";

            JSONArray items;
            // priced_items is read with getString, so an array comes back as its JSON text and a
            // JSON null as "null". Both "null" and the empty "[]" fall back to the field ticket's
            // own items; any other text is parsed back into an array. The key itself must exist,
            // or the ticket stops before the first row.
            if(!(jsonObject.getString("priced_items").equals("null")) && !(jsonObject.getString("priced_items").equals("[]"))){
                // Logs the raw priced_items text that was chosen, so the source of the rows can be
                // checked in the log.
                Log.d("PRINTER FUNCTIONS", "PRICED ITEMS"+jsonObject.getString("priced_items"));
                items = new JSONArray(jsonObject.getString("priced_items"));
            }else{
                Log.d("PRINTER FUNCTIONS", "ITEMS:::::::"+jsonObject.getString("priced_items"));
                items = field_ticket.getJSONArray("items");
            }

            // The length check only guards the loop; an empty array prints no rows and leaves the
            // total at 0.
            if(items.length() > 0){
                for(int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Float.parseFloat throws on an empty or non-numeric price_sum, which ends the
                    // ticket in the outer catch after the table header and any earlier rows have
                    // printed.
                    if(item.has("price_sum")){
                        total += Float.parseFloat(item.getString("price_sum"));
                    }
                    if(item.has("name")) {

                        printer.printText(item.getString("name"), 0, 0, 0);
                    }
                    if(item.has("qty")) {
                        printer.printText("  |  ", 0, 0, 0);
                        qty = item.getString("qty");
                        // A qty ending in ".0000" loses that suffix for display, so "120.0000"
                        // prints as "120", while "120.5000" and "120.00" print unchanged. qty
                        // itself keeps the raw text, which the Gross BBL line may reuse later.
                        String fraction = qty.contains(".") ? qty.substring(qty.indexOf(".")) : "";
                        String printedQty = qty.contains(".") && fraction.equals(".0000") ? qty.replace(fraction, "") : qty;
                        printer.printText(printedQty, 0, 0, 0);
                    }
                    // Like the Omni and Star versions, rate and fee print only for rows that have
                    // price_sum, so a row without it still prints its name and qty.
                    if(showPrices && item.has("price_sum")) {
                        printer.printText(" | ", 0, 0, 0);
                        // With prices shown, any row that has price_sum must also have price_each,
                        // or getString throws and the ticket stops partway through the row.
                        printer.printText("$"+item.getString("price_each") + " | $" + item.getString("price_sum"), 0, 0, 0);
                    }
                    // Each row ends with its own newline, so an item with no name, qty or price
                    // still prints as a blank line.
                    printer.printText("\n", 0, 0, 0);
                }
            }

            if(showPrices) {
                printer.printText("_________________\n", 2, 0, 0);
                printer.printText("Total: ", 2, 0, 0);
                // The "#####.##" pattern drops trailing zeros, keeps at most two decimals, rounds
                // half-even and uses the device locale's decimal separator. A total of 1250.5
                // prints "$1250.5", 40 prints "$40", and 99.999 rounds to "$100".
                DecimalFormat df = new DecimalFormat("#####.##");
                String formattedNumber = "$"+df.format(total);
                printer.printText(formattedNumber + "\n", 2, 0, 0);
            }

            //OIL
            if(job.has("type")){
                // The oil block needs all four conditions: job type exactly "oil", an oil entry in
                // the field ticket, that entry being a JSON object rather than an array or string,
                // and a non-empty tank_number. If any one fails, the whole block is skipped. Once
                // inside, each oil field read below must exist, or the ticket stops at that field.
                if(job.getString("type").equals("oil")){
                    if(field_ticket.has("oil")){
                        if(field_ticket.get("oil") instanceof JSONObject) {
                            JSONObject oil = field_ticket.getJSONObject("oil");

                            if (!oil.getString("tank_number").isEmpty()) {

                                printer.printText("------------------------------------------------\n", 0, 0, 0);
                                printer.printText("Tank Number: ", 0, 8, 0);
                                printer.printText(oil.getString("tank_number") + "\n", 0, 0, 0);

                                printer.printText("        Top Temp: ", 0, 8, 0);
                                printer.printText(oil.getString("top_temp") + "\n", 0, 0, 0);

                                printer.printText("   Observed Temp: ", 0, 8, 0);
                                printer.printText(oil.getString("observed_temp") + "\n", 0, 0, 0);

                                printer.printText("     Bottom Temp: ", 0, 8, 0);
                                printer.printText(oil.getString("bottom_temp") + "\n", 0, 0, 0);

                                printer.printText("       Temp Type: ", 0, 8, 0);
                                printer.printText(oil.getString("temp_type") + "\n", 0, 0, 0);

                                printer.printText("Observed Gravity: ", 0, 8, 0);
                                printer.printText(oil.getString("observed_gravity") + "\n", 0, 0, 0);

                                printer.printText("             BSW: ", 0, 8, 0);
                                printer.printText(oil.getString("bsw") + "\n", 0, 0, 0);

                                printer.printText("---------------------\n", 0, 0, 0);

                                printer.printText("Seal Off" + "\n", 0, 136, 0);
                                printer.printText("Number: ", 0, 8, 0);
                                printer.printText(oil.getString("seal_off_number") + "\n", 0, 0, 0);

                                printer.printText("  Time: ", 0, 8, 0);
                                printer.printText(oil.getString("seal_off_time") + "\n", 0, 0, 0);

                                printer.printText("---------------------\n", 0, 0, 0);
                                printer.printText("Seal On" + "\n", 0, 136, 0);

                                printer.printText("Number: ", 0, 8, 0);
                                printer.printText(oil.getString("seal_on_number") + "\n", 0, 0, 0);

                                printer.printText("  Time: ", 0, 8, 0);
                                printer.printText(oil.getString("seal_on_time") + "\n", 0, 0, 0);

                                printer.printText("---------------------\n", 0, 0, 0);

                                // Gross BBL is not read from the oil object; it is taken from the
                                // field ticket's items, as worked out in the block below.
                                printer.printText("Gross BBL: ", 0, 8, 0);

                                // The last field-ticket item with a qty sets the value. If there
                                // are no items, or none has a qty, qty keeps what the item table
                                // left in it: the last raw table quantity, or "NA" when no row had
                                // one. Errors here are logged and skipped, so Net BBL and the rest
                                // still print.
                                try{
                                    if(field_ticket.has("items")) {
                                        JSONArray itemsFT = field_ticket.getJSONArray("items");
                                        for (int i = 0; i < itemsFT.length(); i++) {
                                            JSONObject item = itemsFT.getJSONObject(i);
                                            if (item.has("qty")) {
                                                qty = item.getString("qty");
                                                // Everything from the first dot on is removed, not
                                                // only ".0000": "130.75" becomes "130" and
                                                // "120.0000" becomes "120". This is stricter than
                                                // the display rule in the item table.
                                                qty = qty.contains(".") ? qty.replace(qty.substring(qty.indexOf(".")), "") : qty;
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                    Log.e("PRINTER:: ", e.getMessage());
                                }
                                printer.printText(qty+"\n", 0,0,0);

                                printer.printText("  Net BBL: ", 0, 8, 0);
                                // Net BBL defaults to "NA" when the oil object has no net_bbl key.
                                // Unlike the other oil fields, its absence does not stop the
                                // ticket.
                                String net_bbl = "NA";
                                if(oil.has("net_bbl")){
                                    net_bbl = oil.getString("net_bbl");
                                }
                                printer.printText(net_bbl+"\n", 0,0,0);

                            }
                        }
                    }
                }
            }

            printer.printText("------------------------------------------------\n", 0, 0, 0);

            // When the stamp is required, "Company Stamp:" is printed twice with a long unit feed
            // between them, leaving blank paper for a stamp, and a rule closes the box. Without
            // the flag, only the preceding rule prints.
            if(meta.has("require_company_stamp")) {
                if(meta.getString("require_company_stamp").equals("1")) {
                    printer.printText("Company Stamp: " + "\n", 0, 0, 0);
                    printer.unitFeed(1000);
                    printer.printText("Company Stamp:" + "\n", 0, 0, 0);
                    printer.printText("------------------------------------------------\n", 0, 0, 0);
                }
            }
            // Closing feed after the ticket; it is reached only when nothing above threw.
            printer.unitFeed(60);

        }catch(Exception e){
            // Any failure outside the two inner catches ends up here with only a stack trace.
            // Lines already printed stay on paper, and the caller gets no sign that the ticket was
            // cut short.
            e.printStackTrace();
        }
    }

    /**
     * Prints the first logo and a "Print Test" line to check the Citizen connection. There is no
     * try/catch here, so any runtime exception from decoding or printing reaches the caller.
     */
    public static void sendDataCitizenPrinterTest(int SCREEN_WIDTH, ESCPOSPrinter printer, Context context){
        Bitmap logo;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
        printer.printBitmap(logo, -11, 1, 1);
        printer.printText("Print Test", 1, 8, 17);
    }

    /**
     * Omni version of the ticket, with the same field order and the same JSON requirements as the
     * Citizen one. Styling goes through setFont, which stays in effect until it is changed, so
     * each label is preceded by a label-style setFont and each value by an all-zero reset.
     * doAfterPrint is called at the end of the try and again in the catch, so a ticket that fails
     * midway still reaches it.
     */
    public static void sendDataOmniPrinter(PrinterInstance myPrinter, Context context, JSONObject jsonObject, JSONObject driver, boolean showPrices){

        try {

            JSONObject job = jsonObject.getJSONObject("job");
            JSONObject truck = jsonObject.getJSONObject("truck");
            JSONObject trailer = jsonObject.getJSONObject("trailer");
            JSONObject field_ticket = jsonObject.getJSONObject("field_ticket");
            JSONObject meta = field_ticket.getJSONObject("meta");

            // As in the Citizen ticket, both gauge values must exist even when no gauge is
            // required, or the method fails before printing.
            String topGauge = meta.getString("top_gauge_value");
            String bottomGauge = meta.getString("bottom_gauge_value");

            topGauge = topGauge.replace("&rsquo;", "'");
            topGauge = topGauge.replace("&quot;", "\"");
            bottomGauge = bottomGauge.replace("&rsquo;", "'");
            bottomGauge = bottomGauge.replace("&quot;", "\"");


            JSONObject billingEntity = jsonObject.getJSONObject("billing_entity");
            Bitmap logo;

            // Forces the flag on, so the logo prints and the company-name branch below is skipped;
            // the flag stays set on the caller's object.
            billingEntity.put("logo", true);

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                if(billingEntity.has("id")) {
                    if (billingEntity.getString("id").contains("13612")) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                    } else if (billingEntity.getString("id").contains("13613")) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13613, options);
                    } else if (billingEntity.getString("id").contains("14133")) {
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_14133, options);
                    }else{

                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                    }
                }else{
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                }
                if (billingEntity.getBoolean("logo")){
                    myPrinter.printImage(logo, PrinterConstants.PAlign.CENTER, 0, 128);
                }

                // Applies to the centered header only. It is put back to 0 after the header.
                myPrinter.setPrinter(13, 1);
                Log.d("API FUNCTIONS", billingEntity.toString());
                if(billingEntity.has("id")) {
                    if (!billingEntity.getBoolean("logo")) {
                        // Each header style is set just before its line and reset to all zeros
                        // right after, because setFont carries over into every later printText.
                        myPrinter.setFont(0, 0, 2, 1, 0);
                        myPrinter.printText(billingEntity.getString("company") + "\n");
                        myPrinter.setFont(0, 0, 0, 0, 0);
                    }
                    myPrinter.setFont(0, 1, 2, 1, 0);
                    myPrinter.printText(billingEntity.getString("phone") + "\n");
                    myPrinter.setFont(0, 0, 0, 0, 0);
                    myPrinter.printText(billingEntity.getString("address") + "\n");
                    myPrinter.printText(billingEntity.getString("city") + " ");
                    myPrinter.printText(billingEntity.getString("state") + ", ");
                    myPrinter.printText(billingEntity.getString("zip") + "\n");
                    myPrinter.printText(billingEntity.getString("email") + "\n\n");
                }

            }catch(Exception e){
                e.printStackTrace();
                Log.d("API FUNCTIONS", e.getMessage());

            }


            // This reset sits outside the header's try, so it runs even when the header failed
            // partway and the setting was never changed back inside it.
            myPrinter.setPrinter(13,  0);
            // Labels and values alternate on the fourth setFont argument: 1 for labels, 0 for
            // values. Removing one of the resets would carry the label style into the value that
            // follows.
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("Work Order: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(jsonObject.getString("id") + "\n");
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("  Customer: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            // Customer names longer than 20 characters switch the first setFont argument to 1: a
            // 25-character name gets the switch, a 20-character one does not. The next label's
            // setFont call clears it again.
            if(jsonObject.getString("customer").length() > 20){
                myPrinter.setFont(1, 0, 0, 0, 0);
            }
            myPrinter.printText(jsonObject.getString("customer") + "\n");
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("  Job Type: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(job.getString("type") + "\n");
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("  Job Name: ");
            // The job name always gets first argument 1, whatever its length, unlike the customer,
            // which gets it only past 20 characters.
            myPrinter.setFont(1, 0, 0, 0, 0);
            myPrinter.printText(job.getString("name") + "\n");
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("    Driver: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(driver.getString("first_name") + " " + driver.getString("last_name") + "\n");

            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("     Truck: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(truck.getString("name") + "\n");

            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("   Trailer: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(trailer.getString("name") + " (Capacity: " + trailer.getString("capacity") + ")\n");

            myPrinter.printText("--------------------------------------------" + "\n");

            JSONArray jsonArray = jsonObject.getJSONArray("possible_sources");
            String id = jsonObject.getString("storages_id_source");

            String source = "";
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject j = jsonArray.getJSONObject(i);
                if(j.getString("id").equals(id)){
                    source = j.getString("name");
                }
            }
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("    Source: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            // Source and sink names switch the first setFont argument only past 33 characters, a
            // higher threshold than the customer's 20.
            if(source.length() > 33){
                myPrinter.setFont(1, 0, 0, 0, 0);
            }
            myPrinter.printText(source+"\n");

            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("    Loaded: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(jsonObject.getString("load_time")+"\n");

            if(meta.has("require_top_gauge")) {
                if(meta.getString("require_top_gauge").equals("1")) {
                    myPrinter.printText("    ---------------------\n");
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("       Top Gauge: ");
                    myPrinter.setFont(0, 0, 0, 0, 0);
                    myPrinter.printText(topGauge + "\n");
                }
            }

            if(meta.has("require_bottom_gauge")) {
                if(meta.getString("require_bottom_gauge").equals("1")) {
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("    Bottom Gauge: ");
                    myPrinter.setFont(0, 0, 0, 0, 0);
                    myPrinter.printText(bottomGauge + "\n");
                }
            }

            myPrinter.printText("    ----------------------------------------\n");

            id = jsonObject.getString("storages_id_sink");
            jsonArray = jsonObject.getJSONArray("possible_sinks");

            String sink = "";
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject j = jsonArray.getJSONObject(i);
                if(j.getString("id").equals(id)){
                    sink = j.getString("name");
                }
            }
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("        Sink: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            if(sink.length() > 33){
                myPrinter.setFont(1, 0, 0, 0, 0);
            }
            myPrinter.printText(sink+"\n");

            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("    Unloaded: ");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText(jsonObject.getString("unload_time")+"\n");

            // Same three conditions as in the Citizen ticket. There is no setFont here, so the
            // line prints in the value style left by the reset before it.
            if(jsonObject.has("return_time")){
                if(meta.has("require_return_timestamp")) {
                    if (meta.getString("require_return_timestamp").equals("1")) {
                        myPrinter.printText("----------------------------------------\n");
                        myPrinter.printText("Returned: ");
                        myPrinter.printText(jsonObject.getString("return_time") + "\n");
                    }
                }
            }



            myPrinter.printText("------------------------------------------------\n");

            // The first dash run prints in the value style left from the previous lines. The
            // dashes after each column name stay in label style, because no reset follows until an
            // item name sets the font again.
            myPrinter.printText("|------");
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("ITEM");
            myPrinter.printText("--------|--");
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("QTY");
            myPrinter.printText("--");
            if(showPrices) {
                myPrinter.printText("| --");
                myPrinter.setFont(0, 0, 0, 1, 0);
                myPrinter.printText("RATE");
                myPrinter.printText("---|--");
                myPrinter.setFont(0, 0, 0, 1, 0);
                myPrinter.printText("FEE");
                myPrinter.printText("--|\n");
            }else{
                myPrinter.printText("\n");
            }

            // Same running float total as the Citizen ticket; it is summed whether or not prices
            // are shown.
            float total = 0;
            // Last raw quantity seen; reused as the Gross BBL fallback
            String qty = "NA";

            JSONArray items;
            // Same priced_items rule: the "null" or "[]" text falls back to field_ticket.items,
            // and anything else is parsed as an array.
            if(!(jsonObject.getString("priced_items").equals("null")) && !(jsonObject.getString("priced_items").equals("[]"))){
                items = new JSONArray(jsonObject.getString("priced_items"));
            }else{
                items = field_ticket.getJSONArray("items");
            }

            if(items.length() > 0){
                for(int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if(item.has("price_sum")){
                        total += Float.parseFloat(item.getString("price_sum"));
                    }
                    if(item.has("name")) {
                        String name = item.getString("name");
                        // Names longer than 20 characters print with first argument 1. The reset
                        // afterwards makes qty and prices print in the base style.
                        if(name.length() > 20){
                            myPrinter.setFont(1, 0, 0, 0, 0);
                        }else{
                            myPrinter.setFont(0, 0, 0, 0, 0);
                        }
                        myPrinter.printText(name);
                        myPrinter.setFont(0, 0, 0, 0, 0);

                    }
                    if(item.has("qty")) {
                        myPrinter.printText("  |  ");
                        qty = item.getString("qty");
                        String fraction = qty.contains(".") ? qty.substring(qty.indexOf(".")) : "";
                        String printedQty = qty.contains(".") && fraction.equals(".0000") ? qty.replace(fraction, "") : qty;
                        myPrinter.printText(printedQty);
                    }
                    // Rate and fee print only for rows that have price_sum, and only with
                    // showPrices. price_each must then exist, or the row stops partway.
                    if(item.has("price_sum")) {
                        if (showPrices) {
                            myPrinter.printText(" | ");
                            myPrinter.printText("$" + item.getString("price_each") + " | $" + item.getString("price_sum"));
                        }
                    }
                    myPrinter.printText("\n");
                }
            }
            if(showPrices) {
                // The total block switches the same setPrinter setting used for the header to 2
                // and sets it back to 0 afterwards, so the oil section and the stamp box print
                // without it.
                myPrinter.setPrinter(13, 2);
                myPrinter.printText("_________________\n");
                myPrinter.setFont(0, 0, 0, 0, 0);
                myPrinter.printText("Total: ");
                // Same "#####.##" format as the Citizen total: 1250.5 prints "$1250.5", and a
                // whole 40 prints "$40".
                DecimalFormat df = new DecimalFormat("#####.##");
                String formattedNumber = "$"+df.format(total);
                myPrinter.setFont(0, 0, 0, 0, 0);
                myPrinter.printText(formattedNumber + "\n");
                myPrinter.setPrinter(13, 0);

            }

            //OIL
            if(job.has("type")){
                if(job.getString("type").equals("oil")){
                    if(field_ticket.has("oil")) {
                        if (field_ticket.get("oil") instanceof JSONObject) {
                            JSONObject oil = field_ticket.getJSONObject("oil");

                            if (!oil.getString("tank_number").isEmpty()) {
                                // Same four oil conditions as the Citizen ticket. Each value is
                                // read after its label has printed, so a missing key throws with
                                // the label already on paper and its value missing.
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText("------------------------------------------------\n");
                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Tank Number: ");
                                String str_tank = oil.getString("tank_number");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_tank + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("        Top Temp: ");
                                String str_top_temp = oil.getString("top_temp");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_top_temp + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("   Observed Temp: ");
                                String str_obsv_temp = oil.getString("observed_temp");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_obsv_temp + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("     Bottom Temp: ");
                                String str_bot_temp = oil.getString("bottom_temp");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_bot_temp + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("       Temp Type: ");
                                String str_tmp_type = oil.getString("temp_type");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_tmp_type + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Observed Gravity: ");
                                String str_obsv_grav = oil.getString("observed_gravity");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_obsv_grav + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("             BSW: ");
                                String str_bsw = oil.getString("bsw");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_bsw + "\n");

                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText("---------------------\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Seal Off" + "\n");
                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Number: ");
                                String str_seal_off_num = oil.getString("seal_off_number");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_seal_off_num + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("  Time: ");
                                String str_seal_off_time = oil.getString("seal_off_time");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_seal_off_time + "\n");

                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText("---------------------\n");
                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Seal On" + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Number: ");
                                String str_seal_on_num = oil.getString("seal_on_number");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_seal_on_num + "\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("  Time: ");
                                String str_seal_on_time = oil.getString("seal_on_time");
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(str_seal_on_time + "\n");

                                myPrinter.printText("---------------------\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("Gross BBL: ");

                                // Same Gross BBL rule as the Citizen ticket: the last field-ticket
                                // qty with its fraction cut off, or else the table's last qty, or
                                // "NA".
                                try{
                                    if(field_ticket.has("items")) {
                                        JSONArray itemsFT = field_ticket.getJSONArray("items");
                                        for (int i = 0; i < itemsFT.length(); i++) {
                                            JSONObject item = itemsFT.getJSONObject(i);
                                            if (item.has("qty")) {
                                                qty = item.getString("qty");
                                                qty = qty.contains(".") ? qty.replace(qty.substring(qty.indexOf(".")), "") : qty;
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                    Log.e("PRINTER:: ", e.getMessage());
                                }
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(qty+"\n");

                                myPrinter.setFont(0, 0, 0, 1, 0);
                                myPrinter.printText("  Net BBL: ");
                                String net_bbl = "NA";
                                // A missing net_bbl prints "NA" instead of stopping the ticket.
                                if(oil.has("net_bbl")){
                                    net_bbl = oil.getString("net_bbl");
                                }
                                myPrinter.setFont(0, 0, 0, 0, 0);
                                myPrinter.printText(net_bbl+"\n");

                            }
                        }
                    }
                }
            }

            myPrinter.printText("------------------------------------------------\n");

            if(meta.has("require_company_stamp")) {
                if(meta.getString("require_company_stamp").equals("1")) {
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("Company Stamp: " + "\n");
                    // Thirty-three blank lines leave room for a stamp between the two labels; the
                    // font is reset after the closing rule.
                    myPrinter.printText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
                    myPrinter.printText("Company Stamp:" + "\n");
                    myPrinter.printText("------------------------------------------------\n");
                    myPrinter.setFont(0, 0, 0, 0, 0);
                }
            }
            // Four blank lines end the ticket before doAfterPrint.
            myPrinter.printText("\n\n\n\n");

            myPrinter.doAfterPrint();

        }catch(Exception e){
            // doAfterPrint is repeated here so a ticket that threw still reaches it. Lines already
            // sent stay on paper, and the error is only printed as a stack trace.
            myPrinter.doAfterPrint();
            e.printStackTrace();

        }
    }

    /**
     * Omni print test: the centered first logo, then the header setting and a large style for
     * "Print Test" with blank lines around it. Neither setting is reset here; sendDataOmniPrinter
     * sets both again before it prints text. As in the ticket, doAfterPrint runs on both the
     * success and the failure path.
     */
    public static void sendPrinterTestOmni(PrinterInstance myPrinter, Context context){

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
            myPrinter.printImage(logo, PrinterConstants.PAlign.CENTER, 0, 128);
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 1, 2, 1, 0);
            myPrinter.printText("\n\nPrint Test" + "\n\n\n\n");


            myPrinter.doAfterPrint();

        }catch(Exception e){
            myPrinter.doAfterPrint();
            e.printStackTrace();

        }

    }

    /**
     * Builds a Star command buffer for one work order and returns it; nothing is sent to a printer
     * here. beginDocument and endDocument bracket all content. The cut and endDocument come after
     * the try/else, so a null order or one that fails midway still yields a closed buffer ending
     * in a partial cut. Text is encoded as US-ASCII, and Java's encoder replaces any character
     * outside it with "?".
     */
    public static byte[] sendData(final StarIoExt.Emulation emulation,int SCREEN_WIDTH, Context context, JSONObject jsonObject, JSONObject driver, boolean showPrices)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

        Charset encoding;

            // The code page is set before beginDocument, and the ASCII encoding chosen here is
            // used for the bytes of nearly every string below.
            encoding = StandardCharsets.US_ASCII;
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998);


        builder.beginDocument();

        String topGauge = "NA";
        String bottomGauge = "NA";
        if(jsonObject != null) {
            try {
                // field_ticket is rebuilt from getString. This accepts either an embedded object,
                // whose JSON text is parsed into a new object, or a string that holds JSON. The
                // Citizen and Omni tickets accept only an embedded object.
                JSONObject field_ticket = new JSONObject(jsonObject.getString("field_ticket"));
                JSONObject job = jsonObject.getJSONObject("job");
                JSONObject truck = jsonObject.getJSONObject("truck");
                JSONObject trailer = jsonObject.getJSONObject("trailer");
                JSONObject meta = field_ticket.getJSONObject("meta");

                JSONObject billingEntity = jsonObject.getJSONObject("billing_entity");
                Bitmap logo = null;
                // Forces the logo flag on for the caller's object, so the bitmap is appended and
                // the company-name branch is skipped.
                billingEntity.put("logo", true);
                topGauge = meta.getString("top_gauge_value");
                bottomGauge = meta.getString("bottom_gauge_value");

                topGauge = topGauge.replace("&rsquo;", "'");
                topGauge = topGauge.replace("&quot;", "\"");
                bottomGauge = bottomGauge.replace("&rsquo;","'");
                bottomGauge = bottomGauge.replace("&quot;", "\"");


                try {
                    if(billingEntity.has("id")) {
                        // Same contains-based choice as the other tickets: the substrings are
                        // tried in order, and anything else, including a missing id, gets the
                        // first logo.
                        if (billingEntity.getString("id").contains("13612")) {
                            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                        } else if (billingEntity.getString("id").contains("13613")) {
                            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13613, options);
                        } else if (billingEntity.getString("id").contains("14133")) {
                            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_14133, options);
                        }else{
                            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                        }
                    }else{
                        logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                    }

                    // Centers the logo by hand. Both halvings are integer divisions done before
                    // the float conversion, and the difference is then halved again. With
                    // SCREEN_WIDTH 576 and a 400-pixel logo: 288 - 200 = 88, halved to 44. A logo
                    // as wide as the screen or wider gives 0 or less and is clamped to 1. If
                    // decodeResource returns null, getWidth throws, and the inner catch skips the
                    // logo and the header.
                    float pos = (SCREEN_WIDTH/2) - (logo.getWidth()/2);

                    float pos2 = pos / 2;

                    int logoPosition = (int) (pos2 <= 0 ? 1 : pos2);

                    if(billingEntity.getBoolean("logo")){
                        builder.appendBitmapWithAbsolutePosition(logo, false, logoPosition);
                        builder.appendLineFeed();
                    }
                    // Center alignment applies only to the header; the body switches back to left
                    // alignment after the blank line below.
                    builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
                    Log.d("API FUNCTIONS", billingEntity.toString());
                    if(billingEntity.has("id")) {
                        if (!billingEntity.getBoolean("logo")) {
                            builder.appendMultiple(billingEntity.getString("company").getBytes(encoding), 1, 2);
                            builder.appendLineFeed();
                        }

                        builder.appendMultiple(billingEntity.getString("phone").getBytes(encoding), 2, 2);
                        builder.appendLineFeed();
                        builder.append(billingEntity.getString("address").getBytes(encoding));
                        builder.appendLineFeed();
                        builder.append((billingEntity.getString("city") + " ").getBytes(encoding));
                        builder.append((billingEntity.getString("state") + ", ").getBytes(encoding));
                        builder.append(billingEntity.getString("zip").getBytes(encoding));
                        builder.appendLineFeed();
                        builder.append(billingEntity.getString("email").getBytes(encoding));
                        builder.appendLineFeed();
                    }

                }catch(Exception e){
                    // Header errors are logged and swallowed here, so the order body still gets
                    // appended after a faulty billing record.
                    e.printStackTrace();
                    Log.d("API FUNCTIONS", e.getMessage());
                }
                builder.appendLineFeed();

                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                // Absolute positions in the body step by 12 for each character of label length, so
                // the label colons line up the way the Citizen's space-padded labels do.
                // "Customer: " sits at 39, "Driver: " (two characters shorter) at 63, "Truck: "
                // (one shorter again) at 75, and "Work Order: " (two longer than Customer) at 15.
                builder.appendAbsolutePosition(15);

                builder.appendEmphasis("Work Order: ".getBytes(encoding));
                builder.append(jsonObject.getString("id").getBytes(encoding));
                builder.appendLineFeed();

                builder.appendAbsolutePosition(39);
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);

                builder.appendEmphasis("Customer: ".getBytes(encoding));
                //Switch font for long text
                if(jsonObject.getString("customer").length() > 33){
                    builder.appendFontStyle(ICommandBuilder.FontStyleType.B);
                }
                // Customer names longer than 33 characters print in font B; a 34-character name
                // switches, a 33-character one does not.
                builder.append(jsonObject.getString("customer").getBytes(encoding));
                // Font A is restored after the value whether or not B was switched on, so the next
                // line always starts in A.
                builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
                builder.appendLineFeed();

                builder.appendAbsolutePosition(39);

                builder.appendEmphasis("Job Type: ".getBytes(encoding));
                builder.append(job.getString("type").getBytes(encoding));
                builder.appendLineFeed();

                builder.appendAbsolutePosition(39);

                builder.appendEmphasis("Job Name: ".getBytes());
                //Switch font for long text
                if(job.getString("name").length() > 33){
                    builder.appendFontStyle(ICommandBuilder.FontStyleType.B);
                }
                // The job name follows the same rule as the customer: font B only past 33
                // characters, then back to A.
                builder.append(job.getString("name").getBytes(encoding));

                builder.appendFontStyle(ICommandBuilder.FontStyleType.A);

                builder.appendLineFeed();

                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                String driverName = driver.getString("first_name") + " " + driver.getString("last_name");

                builder.appendAbsolutePosition(63);

                builder.appendEmphasis("Driver: ".getBytes(encoding));
                builder.append(driverName.getBytes(encoding));
                builder.appendLineFeed();

                builder.appendAbsolutePosition(75);
                builder.appendEmphasis("Truck: ".getBytes(encoding));
                builder.append(truck.getString("name").getBytes(encoding));
                builder.appendLineFeed();

                // "Trailer: " is one character longer than "Driver: ", so it sits 12 to the left
                // at 51; the capacity follows in parentheses as in the other tickets.
                builder.appendAbsolutePosition(51);
                builder.appendEmphasis("Trailer: ".getBytes(encoding));
                builder.append((trailer.getString("name") + " (Capacity: " + trailer.getString("capacity") + ")").getBytes(encoding));
                builder.appendLineFeed();

                builder.appendAbsolutePosition(50);
                builder.append("----------------------------------------".getBytes(encoding));
                builder.appendLineFeed();

                // Source lookup as in the other tickets: string comparison of ids, the last match
                // wins, and no match leaves an empty name.
                JSONArray jsonArray = jsonObject.getJSONArray("possible_sources");
                String id = jsonObject.getString("storages_id_source");

                String source = "";
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject j = jsonArray.getJSONObject(i);
                    if(j.getString("id").equals(id)){
                        source = j.getString("name");
                    }
                }
                // "Source: " is as long as "Driver: ", so it shares position 63. Its font switches
                // to B past 22 characters, a lower threshold than the customer and sink use (33).
                builder.appendAbsolutePosition(63);

                builder.appendEmphasis("Source: ".getBytes(encoding));

                //Switch font for long text
                if(source.length() > 22){builder.appendFontStyle(ICommandBuilder.FontStyleType.B);}

                builder.append(source.getBytes(encoding));

                builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
                builder.appendLineFeed();

                builder.appendAbsolutePosition(63);
                builder.appendEmphasis("Loaded: ".getBytes(encoding));
                builder.append(jsonObject.getString("load_time").getBytes(encoding));
                builder.appendLineFeed();


                // Gauge flags follow the same "1" rule as in the other tickets. "Top Gauge: " sits
                // at 100 and "Bottom Gauge: ", three characters longer, at 65: a step of 35, close
                // to the usual 12 per character.
                if(meta.has("require_top_gauge")) {
                    if(meta.getString("require_top_gauge").equals("1")) {
                        builder.appendAbsolutePosition(60);
                        builder.append("---------------------".getBytes(encoding));
                        builder.appendLineFeed();
                        builder.appendAbsolutePosition(100);
                        builder.appendEmphasis("Top Gauge: ".getBytes(encoding));
                        builder.append(topGauge.getBytes(encoding));
                        builder.appendLineFeed();
                    }
                }

                if(meta.has("require_bottom_gauge")) {
                    if(meta.getString("require_bottom_gauge").equals("1")) {
                        builder.appendAbsolutePosition(65);
                        builder.appendEmphasis("Bottom Gauge: ".getBytes(encoding));
                        builder.append(bottomGauge.getBytes(encoding));
                        builder.appendLineFeed();
                    }
                }
                builder.appendAbsolutePosition(50);
                // No line feed follows this divider here; it comes after the sink lookup, so the
                // Sink label still starts on a new line.
                builder.append("----------------------------------------".getBytes(encoding));

                id = jsonObject.getString("storages_id_sink");
                jsonArray = jsonObject.getJSONArray("possible_sinks");

                // Sink lookup mirrors the source: the last matching id wins, and no match leaves
                // an empty name.
                String sink = "";
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject j = jsonArray.getJSONObject(i);
                    if(j.getString("id").equals(id)){
                        sink = j.getString("name");
                    }
                }

                builder.appendLineFeed();
                // "Sink: " is two characters shorter than "Driver: ", so it sits near 63 + 24 at
                // 88, and it switches to font B past 33 characters.
                builder.appendAbsolutePosition(88);
                builder.appendEmphasis("Sink: ".getBytes(encoding));
                //Switch font for long text
                if(sink.length() > 33){builder.appendFontStyle(ICommandBuilder.FontStyleType.B);}
                builder.append(sink.getBytes(encoding));

                builder.appendFontStyle(ICommandBuilder.FontStyleType.A);

                builder.appendLineFeed();
                builder.appendAbsolutePosition(42);
                builder.appendEmphasis("Unloaded: ".getBytes(encoding));
                builder.append(jsonObject.getString("unload_time").getBytes(encoding));
                builder.appendLineFeed();


                // The return line needs a return_time key, a require_return_timestamp key and that
                // flag equal to "1"; "Returned: " shares the "Unloaded: " position because both
                // labels have the same length.
                if(jsonObject.has("return_time")){
                    if(meta.has("require_return_timestamp")) {
                        if (meta.getString("require_return_timestamp").equals("1")) {
                            builder.appendAbsolutePosition(50);
                            builder.append("----------------------------------------".getBytes(encoding));
                            builder.appendLineFeed();
                            builder.appendAbsolutePosition(42);
                            builder.appendEmphasis("Returned: ".getBytes(encoding));
                            builder.append(jsonObject.getString("return_time").getBytes(encoding));
                            builder.appendLineFeed();
                        }
                    }
                }


                // The full-width rule and item header follow the same showPrices rule as the other
                // tickets: RATE and FEE appear only when prices are shown.
                builder.append("------------------------------------------------".getBytes(encoding));


                builder.appendLineFeed();
                builder.append("|------".getBytes(encoding));
                builder.appendEmphasis("ITEM".getBytes(encoding));

                builder.append("--------|--".getBytes(encoding));
                builder.appendEmphasis("QTY".getBytes(encoding));
                builder.append("--".getBytes(encoding));

                if(showPrices) {
                    builder.append("| --".getBytes(encoding));
                    builder.appendEmphasis("RATE".getBytes(encoding));
                    builder.append("---|--".getBytes(encoding));
                    builder.appendEmphasis("FEE".getBytes(encoding));
                    builder.append("--|".getBytes(encoding));
                    builder.appendLineFeed();
                }else{
                    builder.appendLineFeed();
                }

                // Each price_sum is parsed as a float before being added, so a non-numeric value
                // throws and the outer catch ends the ticket there.
                double total = 0;

                JSONArray items;
                // Same priced_items rule: the "null" or "[]" text falls back to
                // field_ticket.items, and anything else is parsed as an array.
                if(!(jsonObject.getString("priced_items").equals("null")) && !(jsonObject.getString("priced_items").equals("[]"))){
                    items = new JSONArray(jsonObject.getString("priced_items"));
                }else{
                    items = field_ticket.getJSONArray("items");
                }

                // Last raw quantity seen; reused as the Gross BBL fallback
                String qty = "NA";
                if(items.length() > 0){
                    for(int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if(item.has("price_sum")){
                            total += Float.parseFloat(item.getString("price_sum"));
                        }
                        if(item.has("name")) {
                            //Switch font for long text
                            String name = item.getString("name");
                            // Item names longer than 20 characters use font B. Font A is set again
                            // after every row's name, even when the row has no name, so qty and
                            // prices always print in A.
                            if(name.length() > 20){
                                builder.appendFontStyle(ICommandBuilder.FontStyleType.B);
                            }else{
                                builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
                            }
                            builder.append(name.getBytes(encoding));
                        }
                        builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
                        if(item.has("qty")) {
                            builder.appendEmphasis("  |  ".getBytes());
                            qty = item.getString("qty");
                            // A qty ending in ".0000" is shortened for display ("120.0000" becomes
                            // "120"), while the raw text stays in qty for the Gross BBL fallback.
                            String fraction = qty.contains(".") ? qty.substring(qty.indexOf(".")) : "";

                            String printedQty = qty.contains(".") && fraction.equals(".0000") ? qty.replace(fraction, "") : qty;
                            builder.append(printedQty.getBytes(encoding));
                        }
                        // Rate and fee print only for rows with price_sum and only with
                        // showPrices; price_each must then exist.
                        if(item.has("price_sum")) {
                            if (showPrices) {
                                builder.appendEmphasis(" | ".getBytes());
                                builder.append(("$" + item.getString("price_each") + " | $" + item.getString("price_sum")).getBytes(encoding));
                            }
                        }
                        builder.appendLineFeed();
                    }
                }

                // The total block is right-aligned, and left alignment is restored after it
                // whether or not prices are shown, so the oil section starts at the left.
                if(showPrices) {
                    builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);
                    builder.append("_________________".getBytes(encoding));
                    builder.appendLineFeed();
                    builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);
                    builder.appendEmphasis("Total: ".getBytes(encoding));
                    DecimalFormat df = new DecimalFormat("#####.##");
                    // total is a double built from float-parsed values, so "0.1" adds
                    // 0.10000000149011612, yet the two-decimal format still prints "$0.1".
                    String formattedNumber = "$"+df.format(total);
                    builder.append((formattedNumber).getBytes(encoding));
                    builder.appendLineFeed();
                }
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);

                //OIL
                if(job.has("type")){
                    if(job.getString("type").equals("oil")){
                        if(field_ticket.has("oil")){
                            if(field_ticket.get("oil") instanceof JSONObject) {
                                JSONObject oil = field_ticket.getJSONObject("oil");
                                // Same oil conditions as the other tickets. Font A is reset first,
                                // and the labels below follow the 12-per-character spacing: "Tank
                                // Number: " at 69, and "Observed Temp: ", two characters longer,
                                // at 45.
                                if (!oil.getString("tank_number").isEmpty()) {
                                    builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
                                    builder.append("------------------------------------------------".getBytes(encoding));

                                    builder.appendLineFeed();
                                    builder.appendAbsolutePosition(69);
                                    builder.appendEmphasis("Tank Number: ".getBytes(encoding));
                                    builder.append((oil.getString("tank_number")).getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(105);
                                    builder.appendEmphasis("Top Temp: ".getBytes(encoding));
                                    builder.append(oil.getString("top_temp").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(45);
                                    builder.appendEmphasis("Observed Temp: ".getBytes());
                                    builder.append(oil.getString("observed_temp").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(69);
                                    builder.appendEmphasis("Bottom Temp: ".getBytes());
                                    builder.append(oil.getString("bottom_temp").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(93);
                                    builder.appendEmphasis("Temp Type: ".getBytes());
                                    builder.append(oil.getString("temp_type").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(10);
                                    builder.appendEmphasis("Observed Gravity: ".getBytes());
                                    builder.append(oil.getString("observed_gravity").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(166);
                                    builder.appendEmphasis("BSW: ".getBytes());
                                    builder.append(oil.getString("bsw").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(90);
                                    builder.append("---------------------".getBytes(encoding));
                                    builder.appendLineFeed();

                                    // Section titles are underlined and emphasized, with underline
                                    // switched off right after, so the Number and Time labels
                                    // below are not underlined.
                                    builder.appendAbsolutePosition(100);
                                    builder.appendUnderLine(true);
                                    builder.appendEmphasis(("Seal Off").getBytes(encoding));
                                    builder.appendUnderLine(false);
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(130);
                                    builder.appendEmphasis("Number: ".getBytes());
                                    builder.append(oil.getString("seal_off_number").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(154);
                                    builder.appendEmphasis("Time: ".getBytes());
                                    builder.append(oil.getString("seal_off_time").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(90);
                                    builder.append("---------------------".getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(100);
                                    builder.appendUnderLine(true);
                                    builder.appendEmphasis(("Seal On").getBytes(encoding));
                                    builder.appendUnderLine(false);
                                    builder.appendLineFeed();


                                    builder.appendAbsolutePosition(130);
                                    builder.appendEmphasis("Number: ".getBytes());
                                    builder.append(oil.getString("seal_on_number").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(154);
                                    builder.appendEmphasis("Time: ".getBytes());
                                    builder.append(oil.getString("seal_on_time").getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(90);
                                    builder.append("---------------------".getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(93);
                                    builder.appendEmphasis("Gross BBL: ".getBytes(encoding));

                                    // Same Gross BBL rule as the other tickets: the last
                                    // field-ticket qty with everything from the dot removed, or
                                    // else the table's last qty, or "NA".
                                    try{
                                        if(field_ticket.has("items")) {
                                            JSONArray itemsFT = field_ticket.getJSONArray("items");
                                            for (int i = 0; i < itemsFT.length(); i++) {
                                                JSONObject item = itemsFT.getJSONObject(i);
                                                if (item.has("qty")) {
                                                    qty = item.getString("qty");
                                                    qty = qty.contains(".") ? qty.replace(qty.substring(qty.indexOf(".")), "") : qty;
                                                }
                                            }
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        Log.e("PRINTER:: ", e.getMessage());
                                    }

                                    builder.append(qty.getBytes(encoding));
                                    builder.appendLineFeed();

                                    builder.appendAbsolutePosition(117);
                                    builder.appendEmphasis("Net BBL: ".getBytes(encoding));
                                    // Net BBL defaults to "NA" when net_bbl is absent, so its
                                    // absence does not stop the ticket.
                                    String net_bbl = "NA";
                                    if(oil.has("net_bbl")){
                                        net_bbl = oil.getString("net_bbl");
                                    }
                                    builder.append(net_bbl.getBytes(encoding));
                                    builder.appendLineFeed();

                                }
                            }
                        }
                    }
                }


                //Stamp box
               builder.appendLineFeed();
                // When the stamp is required, the two "Company Stamp:" labels are separated by
                // appendLineFeed(25), leaving blank lines for a stamp, and a second rule closes
                // the box. Without the flag, only this rule is appended.
                builder.append("------------------------------------------------".getBytes(encoding));
                if(meta.has("require_company_stamp")) {
                    if(meta.getString("require_company_stamp").equals("1")) {
                        builder.append(("Company Stamp: ").getBytes(encoding));
                        builder.appendLineFeed(25);
                        builder.append(("Company Stamp:").getBytes(encoding));
                        builder.appendLineFeed();
                        builder.append("------------------------------------------------".getBytes(encoding));
                    }
                }


            }catch(Exception e){
                // A failure anywhere in the order body lands here with only a stack trace. The
                // commands appended so far are kept, and the cut below still closes the buffer, so
                // the caller receives a shortened ticket with no sign of the error.
                e.printStackTrace();
            }


        }else{
            // With no order, only this message and the cut are printed.
            builder.append(("\nERROR:::: NO WORK ORDER\n Please back out and try again.").getBytes());
        }
        // The cut and endDocument run on every path (a full order, a failed one or a null order),
        // so every returned buffer ends with a partial cut.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        // getCommands hands back the accumulated bytes; this method sends nothing itself.
        return builder.getCommands();
    }

    /**
     * Builds a Star test buffer: a logo chosen from the billing object and a large "Test Print"
     * line, closed with a partial cut. An object that has an id but no logo key throws at
     * getBoolean. The catch then leaves only what was already appended before the cut, so "Test
     * Print" is missing.
     */
    public static byte[] sendDataPrintTest(final StarIoExt.Emulation emulation,int SCREEN_WIDTH, Context context, JSONObject billingEntity)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

        Charset encoding;

        encoding = StandardCharsets.US_ASCII;
        builder.appendCodePage(ICommandBuilder.CodePageType.CP998);


        builder.beginDocument();

        Bitmap logo = null;

        Log.d("APIFUNCION", billingEntity.toString());
        try {
            // When no id is present, fixed billing fields, including a logo flag of true, are put
            // into the caller's own object. The object keeps them, and its id sends the logo
            // choice to the first branch.
            if (!billingEntity.has("id")) {
                billingEntity.put("id", "13612");
                billingEntity.put("company", "Acme Field Co");
                billingEntity.put("logo", true);
                billingEntity.put("phone", "555-010-0100");
                billingEntity.put("email", "billing@acme-field.example");
                billingEntity.put("address", "100 Main Street");
                billingEntity.put("city", "Springfield");
                billingEntity.put("state", "ST");
                billingEntity.put("zip", "00000");
            }
            if (billingEntity.has("id")) {
                if (billingEntity.getString("id").contains("13612")) {
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                } else if (billingEntity.getString("id").contains("13613")) {
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13613, options);
                } else if (billingEntity.getString("id").contains("14133")) {
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_14133, options);
                } else {
                    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
                }
            } else {
                logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_13612, options);
            }

            // Same centering arithmetic as the ticket: with SCREEN_WIDTH 384 and a 300-pixel logo,
            // 192 - 150 = 42, halved to 21; a result of 0 or less is clamped to 1.
            float pos = (SCREEN_WIDTH / 2) - (logo.getWidth() / 2);

            float pos2 = pos / 2;

            int logoPosition = (int) (pos2 <= 0 ? 1 : pos2);

            if (billingEntity.getBoolean("logo")) {
                builder.appendBitmapWithAbsolutePosition(logo, false, logoPosition);
                builder.appendLineFeed();
            }
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

            // The test line is centered and scaled 2 by 2, and no line feed is appended before the
            // cut.
            builder.appendMultiple("Test Print".getBytes(encoding),2,2 );


            Log.d("API FUNCTIONS", billingEntity.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("API FUNCTIONS", e.getMessage());
        }
        // As in the ticket builder, the cut and endDocument follow the catch, so a failed test
        // still returns a closed buffer.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        return builder.getCommands();
    }


}
