package pruebas;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionPocoEsperada;
import com.talrerel.C2KProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Connection test (mode 4): asks the address of the "urlpruebaproxy" setting, through the proxy of
 * DiccionarioSingleton when it says to use one, and prints the outcome.
 */
public class PruebasProxy {

	public void ejecutaPrueba() throws IOException {
		String url = new C2KProperties().getProperty("urlpruebaproxy", "http://127.0.0.1:8093/prueba?numeroControl=prueba");
		Proxy proxy = Proxy.NO_PROXY;
		try {
			DiccionarioSingleton dic = DiccionarioSingleton.getUnicaInstancia();
			if (dic.isUseProxy()) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(dic.getIp(), Integer.parseInt(dic.getPuerto())));
			}
		} catch (ExceptionPocoEsperada e) {
			throw new IOException(e.getInfoError(), e);
		}
		System.out.println("Proxy: " + proxy);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		System.out.println("Conexion a " + url + " -> " + con.getResponseCode() + " " + con.getResponseMessage());
		con.disconnect();
	}
}
