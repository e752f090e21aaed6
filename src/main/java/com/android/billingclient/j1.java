/*
 * Checks whether an int is a defined k1 number. Numbers 0 to 15 and 22 to 39 map to a constant and
 * return true. Every other number returns false, including the gap from 16 to 21, negatives and
 * values above 39.
 */
package com.android.billingclient;

/**
 * Verifies that the specified integer value is a valid {@link k1}.
 */
public final class j1 implements x6 {
  /**
   * Stateless, so one shared instance serves every caller.
   */
  public static final j1 a = new j1();

  @Override
  public final boolean a(int number) {
    k1 method;
    // For example, 27 selects GET_BILLING_OVERRIDE and returns true, while 20 has no case and
    // returns false.
    switch (number) {
      case 0:
        method = k1.API_METHOD_UNSPECIFIED;
        break;
      case 1:
        method = k1.LAUNCH_BILLING_FLOW;
        break;
      case 2:
        method = k1.ACKNOWLEDGE_PURCHASE;
        break;
      case 3:
        method = k1.CONSUME_ASYNC;
        break;
      case 4:
        method = k1.IS_FEATURE_SUPPORTED;
        break;
      case 5:
        method = k1.START_CONNECTION;
        break;
      case 6:
        method = k1.QUERY_PRODUCT_DETAILS_ASYNC;
        break;
      case 7:
        method = k1.QUERY_SKU_DETAILS_ASYNC;
        break;
      case 8:
        method = k1.QUERY_PURCHASES_ASYNC;
        break;
      case 9:
        method = k1.QUERY_PURCHASES;
        break;
      case 10:
        method = k1.QUERY_PURCHASE_HISTORY_ASYNC;
        break;
      case 11:
        method = k1.END_CONNECTION;
        break;
      case 12:
        method = k1.GET_BILLING_CONFIG_ASYNC;
        break;
      case 13:
        method = k1.IS_ALTERNATIVE_BILLING_ONLY_AVAILABLE_ASYNC;
        break;
      case 14:
        method = k1.CREATE_ALTERNATIVE_BILLING_ONLY_REPORTING_DETAILS_ASYNC;
        break;
      case 15:
        method = k1.SHOW_ALTERNATIVE_BILLING_ONLY_INFORMATION_DIALOG;
        break;
      case 22:
        method = k1.IS_EXTERNAL_OFFER_AVAILABLE_ASYNC;
        break;
      case 23:
        method = k1.CREATE_EXTERNAL_OFFER_REPORTING_DETAILS_ASYNC;
        break;
      case 24:
        method = k1.SHOW_EXTERNAL_OFFER_INFORMATION_DIALOG;
        break;
      case 25:
        method = k1.START_BILLING_OVERRIDE_SERVICE_CONNECTION;
        break;
      case 26:
        method = k1.END_BILLING_OVERRIDE_SERVICE_CONNECTION;
        break;
      case 27:
        method = k1.GET_BILLING_OVERRIDE;
        break;
      case 28:
        method = k1.GET_BILLING_CONFIG_DELEGATION_ASYNC;
        break;
      case 29:
        method = k1.SHOW_IN_APP_MESSAGES;
        break;
      case 30:
        method = k1.LAUNCH_REDEEM_CODE_FLOW;
        break;
      case 31:
        method = k1.PURCHASES_UPDATED_BROADCAST;
        break;
      case 32:
        method = k1.IS_BILLING_PROGRAM_AVAILABLE_ASYNC;
        break;
      case 33:
        method = k1.LAUNCH_EXTERNAL_OFFER_FLOW;
        break;
      case 34:
        method = k1.CREATE_BILLING_PROGRAM_REPORTING_DETAILS_ASYNC;
        break;
      case 35:
        method = k1.INITIALIZE;
        break;
      case 36:
        method = k1.LAUNCH_EXTERNAL_LINK;
        break;
      case 37:
        method = k1.LAUNCH_SUBSCRIPTION_MANAGEMENT_ACTION_FLOW;
        break;
      case 38:
        method = k1.SHOW_BILLING_PROGRAM_INFORMATION_DIALOG;
        break;
      case 39:
        method = k1.GET_BILLING_CHOICE_INFO_ASYNC;
        break;
      // Any unlisted number lands here, so a k1 value without its own case is reported as invalid.
      default:
        method = null;
        break;
    }
    // Only whether a constant was found matters; the chosen constant itself is discarded.
    return method != null;
  }
}
