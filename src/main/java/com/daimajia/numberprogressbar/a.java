/*
 * Declares a public interface with no members, so implementing it requires no methods.
 */
package com.daimajia.numberprogressbar;

public interface a {


}
