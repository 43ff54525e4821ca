/*
 * Manual check that passes a fixed encoded string with flag false to EDC2K2 and prints the
 * returned value.
 */
package pruebas;

import com.c2k.encripta.ChuyCifrado;
import com.c2k.exceptiones.ExceptionPocoEsperada;

public class GeneralTests
{
    
    public static void main(String[] args) throws ExceptionPocoEsperada
    {
        ChuyCifrado encripta = new ChuyCifrado();
        String algo = encripta.EDC2K2("MjI3fDIwMXwxNTF8ODR8MTYzfDE1MXwxNzB8MTA0fDEwMQ==",false);
        System.out.println("PASS = " + algo);
        
    }
}
