// Stand-in for the pay library's controller base (billing can't be had): a business line names
// its controller class when it opens the cashier. The stand-in cashier calls no hook of it.
package com.lantalio.pay.outer.controller;

public abstract class BasePayController {
}
