/*
 * Single-method hook, called once an asynchronous step has finished.
 */
package com.bralaria.painelled;

interface Callback {
    void onComplete();
}
