/*
 * Runs a fixed sequence of gateway calls and prints each reply: a credit card Sale, a signature
 * attached to that sale, an Auth, a Force against the Auth, a Void of the Force, and a check Sale.
 * It then fetches detail and summary card reports for the current day. Several steps read getPNRef
 * from the previous Response, so the call order matters. A single catch block ends the whole
 * sequence at the first exception and prints its stack trace.
 */
package com.tallemex.nextaxi.android.redfin;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartPaymentsClient {
    public static void main(String[] args) {
        // The constructor argument replaces the default URLs from both Base and SmartPayments for
        // every call below.
        SmartPayments sp = new SmartPayments("https://gateway.itstgate.com/SmartPayments/Transact.asmx");
        // The verbose flag is handed to every Util.sendHttpPost call made through this instance.
        sp.setVerbose(true);

        System.out.println(sp.getUrl());

        try {
            /*
             * one time payment
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("process a credit card Sale transaction");
            System.out.println("-----------------------------------------------------------");
            // Arguments follow processCreditCard's parameter order exactly. All of them are plain
            // strings, so swapping two of them still compiles but sends the values under the wrong
            // field names.
            Response resp = sp.processCreditCard(
                    "test",
                    "123",
                    Constants.TRANSTYPE_SALE,
                    "4444333322221111",
                    "1213",
                    "4444333322221111=121399999999",
                    "John Doe",
                    "1.00",
                    "INV123",
                    "", //PNRef leave blank for new transactions
                    "98052", //zip code and street for avs (optional)
                    "123 Main Street",
                    "123", //cvv2/cvc2/cid (optional)
                    ""); 

            System.out.println(resp.toString());
            // Only a Result of 0 is printed as approved. Any other number, including a negative
            // one, is printed with the DECLINED label.
            if (resp.getResult() == 0) {
                System.out.println("-------- APPROVED --------");
            } else {
                System.out.println("-------- DECLINED " + resp.getResult() + " --------");
            }

            /*
             * attach a signature
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("attach a receipt with signature");
            System.out.println("-----------------------------------------------------------");
            // resp is reassigned only after processSignature returns, so resp.getPNRef() in the
            // arguments still reads the Sale reply's reference.
            resp = sp.processSignature (
                "test"                      // UserName
                , "123"                     // Password
                , "Signature4"              // SignatureType
                , "1,1^5,5^~"               // SignatureData
                , resp.getPNRef()           // transaction reference number to have signature receipt attached
                , ""                        // Result
                , ""                        // AuthCode
                , ""                        // ExtData
            );
            System.out.println(resp.toString());
            
            /*
             * if authorizing only, use the following
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("process a credit card Auth transaction");
            System.out.println("-----------------------------------------------------------");
            // A new Auth with the same card data as the sale; its PNRef feeds the next step.
            resp = sp.processCreditCard(
                    "test",
                    "123",
                    Constants.TRANSTYPE_AUTH,
                    "4444333322221111",
                    "1213",
                    "4444333322221111=121399999999",
                    "John Doe",
                    "1.00",
                    "INV123",
                    "", //PNRef leave blank for new transactions
                    "98052", //zip code and street for avs (optional)
                    "123 Main Street",
                    "123", //cvv2/cvc2/cid (optional)
                    ""); 

            System.out.println(resp.toString());
            if (resp.getResult() == 0) {
                System.out.println("-------- APPROVED --------");
            } else {
                System.out.println("-------- DECLINED " + resp.getResult() + " --------");
            }

            /*
             * post auth a transaction
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("process a credit card PostAuth transaction");
            System.out.println("-----------------------------------------------------------");
            // The reference is saved before resp is overwritten, because the Force call needs the
            // Auth reply's reference.
            String origAuthReferenceNum = resp.getPNRef();
            // Force carries no card data of its own; only Amount and the reference from the Auth
            // reply are filled.
            resp = sp.processCreditCard(
                    "test",
                    "123",
                    Constants.TRANSTYPE_FORCE,
                    "",
                    "",
                    "",
                    "",
                    "1.00",
                    "",
                    origAuthReferenceNum, //PNRef based on previous authorization response
                    "", //zip code and street for avs (optional)
                    "",
                    "", //cvv2/cvc2/cid (optional)
                    ""); 

            System.out.println(resp.toString());
            if (resp.getResult() == 0) {
                System.out.println("-------- APPROVED --------");
            } else {
                System.out.println("-------- DECLINED " + resp.getResult() + " --------");
            }

            /*
             * void a transaction - Pretend that the original transaction was in error.
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("process a credit card void transaction");
            System.out.println("-----------------------------------------------------------");
            // The reference now comes from the Force reply, so the Void targets the Force rather
            // than the Auth or the Sale.
            origAuthReferenceNum = resp.getPNRef();
            // Amount is also empty here; the Void names its target only through PNRef.
            resp = sp.processCreditCard(
                    "test",
                    "123",
                    Constants.TRANSTYPE_VOID,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    origAuthReferenceNum, //PNRef based on previous transaction
                    "", //zip code and street for avs (optional)
                    "",
                    "", //cvv2/cvc2/cid (optional)
                    ""); 

            System.out.println(resp.toString());
            if (resp.getResult() == 0) {
                System.out.println("-------- APPROVED --------");
            } else {
                System.out.println("-------- DECLINED " + resp.getResult() + " --------");
            }
            
            
            /*
             * process a check sale transaction
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("process a check sale transaction");
            System.out.println("-----------------------------------------------------------");
            String SS = "123-12-1234";
            // processCheck has a different parameter order from the card calls: CheckNum,
            // TransitNum, AccountNum and Amount come first, then MICR, the name and the identity
            // fields.
            resp = sp.processCheck(
                    "test",
                    "123",
                    Constants.TRANSTYPE_SALE,
                    "1",
                    "123123123",
                    "1234567890",
                    "1.00",
                    "",
                    "John doe",
                    "WA12345",
                    SS,
                    "1/1/1970",
                    "WA",
                    "Personal",
                    ""); 

            System.out.println(resp.toString());
            if (resp.getResult() == 0) {
                System.out.println("-------- APPROVED --------");
            } else {
                System.out.println("-------- DECLINED " + resp.getResult() + " --------");
            }

            /*
             * Reports through the TrxDetail web service calls.
             */
            String date = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, java.util.Locale.US).format(new Date());
            
            /*
             * get card transactions for today
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("Get a detail card report " + date);
            System.out.println("-----------------------------------------------------------");
            // Reports use a separate service object with its own URL. The same current-day date
            // string fills both date arguments, so each report covers one day.
            TrxDetail ws = new TrxDetail ("https://gateway.itstgate.com/Admin/ws/TrxDetail.asmx");
			// GetCardTrx returns a plain String that is printed as-is and is not wrapped in a
			// Response, so no Result check is made for reports. The "false" argument is passed as
			// text like every other argument.
			String reportResp = ws.GetCardTrx(
				"test"                          // UserName
				,"123"                          // Password
				,"1"
				,""
				,date
				,date
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,"false"
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""); 
			System.out.println(reportResp);

            /*
             * get summary transaction report for today
             */
            System.out.println("-----------------------------------------------------------");
            System.out.println("Get a summary card report for " + date);
            System.out.println("-----------------------------------------------------------");
			// The summary call reuses the same TrxDetail instance and the same date string for
			// both date arguments.
			reportResp = ws.GetCardTrxSummary(
				"test"                          // UserName
				,"123"                          // Password
				,"1"
				,date
				,date
				,""
				,""
				,""
				,""
				,""
				,"false"
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""
				,""); 
			System.out.println(reportResp);
            
        } catch (Exception ex) {
            // Because one catch covers every step, the first exception skips all remaining calls,
            // including the reports.
            ex.printStackTrace();
        }
    }
}
