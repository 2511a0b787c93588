/*
 * DouTu declares no fields or methods, so instances carry no state.
 */
package com.zaldetra.laowang.data.model;

public class DouTu {
}
