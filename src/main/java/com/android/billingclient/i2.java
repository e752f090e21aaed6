/*
 * Handles a failed billing override request. A TimeoutException and any other throwable each send
 * a different w2 status to d.b, with k1.GET_BILLING_OVERRIDE and l1.H. Each branch also passes its
 * own message and the throwable to n2.a under the tag BillingClientTesting.
 */
package com.android.billingclient;

import java.util.concurrent.TimeoutException;

/**
 * Logs a failed billing override lookup and then runs the completion callback.
 */
public final class i2 {

  public final com.android.billingclient.api.k1 d;
  public final k1 a;
  public final androidx.core.util.a b;
  public final Runnable c;

  public i2(
      com.android.billingclient.api.k1 eventLogger,
      k1 apiMethod,
      androidx.core.util.a resultConsumer,
      Runnable onComplete) {
    this.d = eventLogger;
    this.a = apiMethod;
    this.b = resultConsumer;
    this.c = onComplete;
  }

  public final void a(Throwable t) {
    if (t instanceof TimeoutException) {
      d.b(
          w2.BILLING_OVERRIDE_SERVICE_CALL_TIMEOUT,
          k1.GET_BILLING_OVERRIDE,
          com.android.billingclient.api.l1.H);
      n2.a("BillingClientTesting", "Asynchronous call to Billing Override Service timed out.", t);
    } else {
      d.b(
          w2.BILLING_OVERRIDE_SERVICE_CALL_EXCEPTION,
          k1.GET_BILLING_OVERRIDE,
          com.android.billingclient.api.l1.H);
      n2.a("BillingClientTesting", "An error occurred while retrieving billing override.", t);
    }
    // Runs in both branches, after the report, so completion is signalled whatever kind of failure
    // occurred.
    c.run();
  }
}
