// Stand-in for the billing client's purchase details (passed to c.b.a(String, h)); the billing
// stand-in never completes a purchase, so it carries nothing.
package com.a.a.a.a;

public class h {
}
