/*
 * Counts a local variable from zero to ten in an empty loop.
 */
package com.c2k.bitacoraLog;

public class Prubas {
    
    public static void main(String[] args) {
      int n;
        for (n = 0; n < 10; n++) {
        } 
    } 
}
