/*
 * Builds form-style request bodies for a remote transaction-report service and returns its replies
 * as strings. Each public method takes its filter values in a fixed order and runs every value
 * through the inherited urlEncode. It joins them as key=value pairs separated by '&' and passes
 * the body to Util.sendHttpPost. The endpoint is the url field plus a slash and the method's own
 * name. The url, timeout and verbose values live in Base, and before each reply is returned, every
 * '&lt;' and '&gt;' in it is replaced.
 */
package com.tallemex.nextaxi.android.redfin;

import java.io.IOException;

/**
 * Extends Base, which holds the url field the constructors set and the timeout, verbose and
 * urlEncode members that each request uses.
 */
public class TrxDetail extends Base {

  /**
   * Points at the service's fixed default address. Each method adds its own leading slash, so a
   * base ending in '/' would give a doubled slash.
   */
  public TrxDetail() {
    url = "https://www.tpisoft.com/Admin/ws/TrxDetail.asmx";
  }

  public TrxDetail(String url) {
    this.url = url;
  }

  /**
   * Sends 29 filter and formatting values for card transactions, with keys written in exactly the
   * parameter order from UserName to ExtData. Being synchronized, it holds this instance's lock
   * for the whole round trip, so concurrent card or check queries on one object run one after
   * another.
   */
  public synchronized String GetCardTrx(String UserName, String Password, String RPNum, String PNRef, String BeginDt, String EndDt, String PaymentType, String ExcludePaymentType, String TransType, String ExcludeTransType, String ApprovalCode, String Result, String ExcludeResult, String NameOnCard, String CardNum, String CardType, String ExcludeCardType, String ExcludeVoid, String User, String invoiceId, String SettleFlag, String SettleMsg, String SettleDt, String TransformType, String Xsl, String ColDelim, String RowDelim, String IncludeHeader, String ExtData) throws IOException {
    // Only the first key lacks a leading '&', so the body never starts with a separator.
    StringBuffer sb = new StringBuffer();
    sb.append("UserName="+urlEncode(UserName));
    sb.append("&Password="+urlEncode(Password));
    sb.append("&RPNum="+urlEncode(RPNum));
    sb.append("&PNRef="+urlEncode(PNRef));
    sb.append("&BeginDt="+urlEncode(BeginDt));
    sb.append("&EndDt="+urlEncode(EndDt));
    sb.append("&PaymentType="+urlEncode(PaymentType));
    sb.append("&ExcludePaymentType="+urlEncode(ExcludePaymentType));
    sb.append("&TransType="+urlEncode(TransType));
    sb.append("&ExcludeTransType="+urlEncode(ExcludeTransType));
    sb.append("&ApprovalCode="+urlEncode(ApprovalCode));
    sb.append("&Result="+urlEncode(Result));
    sb.append("&ExcludeResult="+urlEncode(ExcludeResult));
    sb.append("&NameOnCard="+urlEncode(NameOnCard));
    sb.append("&CardNum="+urlEncode(CardNum));
    sb.append("&CardType="+urlEncode(CardType));
    sb.append("&ExcludeCardType="+urlEncode(ExcludeCardType));
    sb.append("&ExcludeVoid="+urlEncode(ExcludeVoid));
    sb.append("&User="+urlEncode(User));
    sb.append("&invoiceId="+urlEncode(invoiceId));
    sb.append("&SettleFlag="+urlEncode(SettleFlag));
    sb.append("&SettleMsg="+urlEncode(SettleMsg));
    sb.append("&SettleDt="+urlEncode(SettleDt));
    sb.append("&TransformType="+urlEncode(TransformType));
    sb.append("&Xsl="+urlEncode(Xsl));
    sb.append("&ColDelim="+urlEncode(ColDelim));
    sb.append("&RowDelim="+urlEncode(RowDelim));
    sb.append("&IncludeHeader="+urlEncode(IncludeHeader));
    sb.append("&ExtData="+urlEncode(ExtData));
    String postData = sb.toString();
    // The reply arrives with markup escaped. Only "&lt;" and "&gt;" are turned back, so
    // "&lt;Row&gt;" becomes "<Row>", while "&amp;" and other entities stay as they are.
    return Util.sendHttpPost(url+"/GetCardTrx", postData , timeout, verbose).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
  }

  /**
   * Follows the same pattern for a card summary with 21 values. It adds Register and drops PNRef,
   * invoiceId, ExcludeCardType and the payment, transaction and result filters. It is not
   * synchronized, so calls on a shared instance can overlap.
   */
  public String GetCardTrxSummary(String UserName, String Password, String RPNum, String BeginDt, String EndDt, String ApprovalCode, String Register, String NameOnCard, String CardNum, String CardType, String ExcludeVoid, String User, String SettleFlag, String SettleMsg, String SettleDt, String TransformType, String Xsl, String ColDelim, String RowDelim, String IncludeHeader, String ExtData) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append("UserName="+urlEncode(UserName));
    sb.append("&Password="+urlEncode(Password));
    sb.append("&RPNum="+urlEncode(RPNum));
    sb.append("&BeginDt="+urlEncode(BeginDt));
    sb.append("&EndDt="+urlEncode(EndDt));
    sb.append("&ApprovalCode="+urlEncode(ApprovalCode));
    sb.append("&Register="+urlEncode(Register));
    sb.append("&NameOnCard="+urlEncode(NameOnCard));
    sb.append("&CardNum="+urlEncode(CardNum));
    sb.append("&CardType="+urlEncode(CardType));
    sb.append("&ExcludeVoid="+urlEncode(ExcludeVoid));
    sb.append("&User="+urlEncode(User));
    sb.append("&SettleFlag="+urlEncode(SettleFlag));
    sb.append("&SettleMsg="+urlEncode(SettleMsg));
    sb.append("&SettleDt="+urlEncode(SettleDt));
    sb.append("&TransformType="+urlEncode(TransformType));
    sb.append("&Xsl="+urlEncode(Xsl));
    sb.append("&ColDelim="+urlEncode(ColDelim));
    sb.append("&RowDelim="+urlEncode(RowDelim));
    sb.append("&IncludeHeader="+urlEncode(IncludeHeader));
    sb.append("&ExtData="+urlEncode(ExtData));
    String postData = sb.toString();
    return Util.sendHttpPost(url+"/GetCardTrxSummary", postData , timeout, verbose).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
  }

  /**
   * Mirrors the card query with the same 29-value layout, except that NameOnCheck, CheckNum,
   * AcctNum and RouteNum take the places of the four card name, number and type fields. Like the
   * card query, it locks the instance for the whole call.
   */
  public synchronized String GetCheckTrx(String UserName, String Password, String RPNum, String PNRef, String BeginDt, String EndDt, String PaymentType, String ExcludePaymentType, String TransType, String ExcludeTransType, String ApprovalCode, String Result, String ExcludeResult, String NameOnCheck, String CheckNum, String AcctNum, String RouteNum, String ExcludeVoid, String User, String invoiceId, String SettleFlag, String SettleMsg, String SettleDt, String TransformType, String Xsl, String ColDelim, String RowDelim, String IncludeHeader, String ExtData) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append("UserName="+urlEncode(UserName));
    sb.append("&Password="+urlEncode(Password));
    sb.append("&RPNum="+urlEncode(RPNum));
    sb.append("&PNRef="+urlEncode(PNRef));
    sb.append("&BeginDt="+urlEncode(BeginDt));
    sb.append("&EndDt="+urlEncode(EndDt));
    sb.append("&PaymentType="+urlEncode(PaymentType));
    sb.append("&ExcludePaymentType="+urlEncode(ExcludePaymentType));
    sb.append("&TransType="+urlEncode(TransType));
    sb.append("&ExcludeTransType="+urlEncode(ExcludeTransType));
    sb.append("&ApprovalCode="+urlEncode(ApprovalCode));
    sb.append("&Result="+urlEncode(Result));
    sb.append("&ExcludeResult="+urlEncode(ExcludeResult));
    sb.append("&NameOnCheck="+urlEncode(NameOnCheck));
    sb.append("&CheckNum="+urlEncode(CheckNum));
    sb.append("&AcctNum="+urlEncode(AcctNum));
    sb.append("&RouteNum="+urlEncode(RouteNum));
    sb.append("&ExcludeVoid="+urlEncode(ExcludeVoid));
    sb.append("&User="+urlEncode(User));
    sb.append("&invoiceId="+urlEncode(invoiceId));
    sb.append("&SettleFlag="+urlEncode(SettleFlag));
    sb.append("&SettleMsg="+urlEncode(SettleMsg));
    sb.append("&SettleDt="+urlEncode(SettleDt));
    sb.append("&TransformType="+urlEncode(TransformType));
    sb.append("&Xsl="+urlEncode(Xsl));
    sb.append("&ColDelim="+urlEncode(ColDelim));
    sb.append("&RowDelim="+urlEncode(RowDelim));
    sb.append("&IncludeHeader="+urlEncode(IncludeHeader));
    sb.append("&ExtData="+urlEncode(ExtData));
    String postData = sb.toString();
    return Util.sendHttpPost(url+"/GetCheckTrx", postData , timeout, verbose).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
  }

  /**
   * Takes just six values and writes their keys in lower camel case (username, rpNum, extData)
   * rather than the capitalised keys of the other three methods. The body has the shape
   * username=…&password=…&rpNum=…&beginDt=…&endDt=…&extData=…, with the keys sent exactly as
   * written here.
   */
  public String GetOpenBatchSummary(String username, String password, String rpNum, String beginDt, String endDt, String extData) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append("username="+urlEncode(username));
    sb.append("&password="+urlEncode(password));
    sb.append("&rpNum="+urlEncode(rpNum));
    sb.append("&beginDt="+urlEncode(beginDt));
    sb.append("&endDt="+urlEncode(endDt));
    sb.append("&extData="+urlEncode(extData));
    String postData = sb.toString();
    return Util.sendHttpPost(url+"/GetOpenBatchSummary", postData , timeout, verbose).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
  }
}
