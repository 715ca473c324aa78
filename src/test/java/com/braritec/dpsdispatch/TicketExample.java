/*
 * Prints one sample order through each printer path that ApiFunctions offers, so the output can be
 * read by eye; nothing is asserted. Order and driver JSON come from system properties, with the
 * sample resources as defaults. The Citizen and PrinterInstance printers write straight to
 * standard output. The two Star command arrays are saved as binary files under target.
 */
package com.braritec.dpsdispatch;

import android.content.Context;

import com.braritec.dpsdispatch.functions.ApiFunctions;
import com.citizen.sdk.ESCPOSPrinter;
import com.printer.sdk.PrinterInstance;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The caller's part, under Robolectric: prints one order on every printer, as the app does.
 * mvn -B test -Dtest=TicketExample [-Dorder=FILE] [-Ddriver=FILE] [-DshowPrices=false]
 */
@RunWith(RobolectricTestRunner.class)
public class TicketExample {

    @Test
    public void printAllSix() throws Exception {
        // Both files must exist and hold a JSON object; a missing file or malformed text fails the
        // run before anything prints.
        JSONObject order = new JSONObject(Files.readString(Paths.get(System.getProperty("order", "src/test/resources/sample-order.json"))));
        JSONObject driver = new JSONObject(Files.readString(Paths.get(System.getProperty("driver", "src/test/resources/sample-driver.json"))));
        // parseBoolean is true only for "true" in any case, so -DshowPrices=yes also hides prices.
        boolean showPrices = Boolean.parseBoolean(System.getProperty("showPrices", "true"));
        // The application supplies the resources that the logo drawables, such as
        // R.drawable.logo_13612, are decoded from.
        Context context = RuntimeEnvironment.getApplication();

        ESCPOSPrinter citizen = new ESCPOSPrinter(System.out);
        System.out.println("== Citizen: work order ==");
        ApiFunctions.sendDataCitizen(576, citizen, context, order, driver, showPrices);
        System.out.println("\n== Citizen: test page ==");
        ApiFunctions.sendDataCitizenPrinterTest(576, citizen, context);

        PrinterInstance omni = new PrinterInstance(System.out);
        System.out.println("\n== PrinterInstance: work order ==");
        ApiFunctions.sendDataOmniPrinter(omni, context, order, driver, showPrices);
        System.out.println("== PrinterInstance: test page ==");
        ApiFunctions.sendPrinterTestOmni(omni, context);

        // Files.write creates no directories, so this relies on target existing, as it does once
        // Maven has compiled the tests.
        Path ticket = Paths.get("target", "star-ticket.bin");
        Files.write(ticket, ApiFunctions.sendData(StarIoExt.Emulation.StarPRNT, 576, context, order, driver, showPrices));
        Path testPage = Paths.get("target", "star-test-page.bin");
        // The test page takes only the order's billing_entity, whose id picks its logo.
        Files.write(testPage, ApiFunctions.sendDataPrintTest(StarIoExt.Emulation.StarPRNT, 576, context, order.getJSONObject("billing_entity")));
        System.out.println("== Star commands: " + ticket + ", " + testPage + " ==");
    }
}
