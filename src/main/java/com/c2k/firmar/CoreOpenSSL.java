/*
 * Converts a certificate and a private key from DER files into PEM, then joins them into a PKCS#12
 * .pfx, by running the openssl.exe kept in a Utilerias32 folder under the working directory; it
 * can also unpack that folder from the classpath. Each conversion builds an argument array on the
 * shared myPath prefix, waits for the process, and on a non-zero exit reads its error stream and
 * maps known openssl messages to user-facing exceptions. The returned PEM and PFX names are
 * relative to myPath, so the outputs of creaPemFromCer and creaPemFromKey can be passed straight
 * into creaPfxFromPems.
 */
package com.c2k.firmar;

import com.c2k.bitacoraLog.BitacoraPrincipal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CoreOpenSSL{
	/**
	 * Holds the working directory with its trailing separator: for a working directory of C:\App,
	 * the absolute path C:\App\mava.txt loses the file name and leaves C:\App\. Every openssl path
	 * below is built by prefixing this value.
	 */
	private String myPath = new File("mava.txt").getAbsolutePath().replace("mava.txt", "");	
	
	public CoreOpenSSL(){
		
	}
	
	/**
	 * Gives only the expected name and runs nothing. For an existing C:\certs\key.key the name
	 * key.key becomes key_key, giving temporalesC2K\key_key.pem; a missing file gives an empty
	 * string.
	 */
	public String getNamePEMkey(String privateKeyPath){
		File privateKey =new File(privateKeyPath);
		
    	if(privateKey.exists()){
    		return "temporalesC2K\\"+ privateKey.getName().replace('.', '_')+".pem";
        }
    	return "";
	}
	
	//Funcion retorna el TRUE si existe o el FALSE si aun no se ha generado
    public boolean existeFile(String path){
        // Checks existence first, then length. A zero-length file is deleted here as a side
        // effect, so a later call also sees it as absent.
        if(new File(path).exists()){
            if(new File(path).length()!=0){
                return true;
            }else{
                new File(path).delete();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Funcion creaPemFromKey para leer la llave formato DER y su contraseña para generar su llave en formato PEM
     * @param privateKeyPath
     * @param passLlave
     * @return
     * @throws Exception
     */
	public String creaPemFromKey(String privateKeyPath, String passLlave)  throws Exception {
		
		try{    
			
			// The dots are replaced across the whole relative path, not just the file name:
			// temporalesC2K\a.key becomes temporalesC2K\a_key.pem, so the PEM lands beside the
			// source.
			String priKeyPEMname = privateKeyPath.replace('.', '_')+".pem";
			String nuevoPem = myPath+priKeyPEMname;
			//escapa las comillas dobles de la contraseña para el argumento entre comillas
			passLlave = passLlave.replace("\"", "\\\"");
			// Only used in the error message below, without the password; the process is started from argumentos.
			String comando =  "pkcs8 -inform DER -in \""+myPath+privateKeyPath+"\" -out \""+nuevoPem+"\"";			
			// Each element reaches openssl as its own argument, so paths with spaces need no
			// quoting; the key password goes in through -passin as pass: followed by the password.
			String[] argumentos = {
				myPath+"Utilerias32\\openssl.exe",
				"pkcs8", "-inform", "DER",
				"-in", myPath+privateKeyPath,
				"-passin", "pass:"+passLlave,
				"-out", nuevoPem
			};
			
			Process p = Runtime.getRuntime().exec(argumentos);
		    
		    // Blocks until openssl ends; the exit code alone decides between the error branch and
		    // success.
		    int resp = p.waitFor();
		    
		    if(resp!=0){
				InputStream is = null;
				String error="";
				try{
					  is = p.getErrorStream();
				int i;
				// Reads stderr only after the process has exited, one byte at a time, turning each
				// byte into one char.
				while ((i = is.read()) != -1){
				    char c = (char) i;
				    error += c;
				  }
				}catch(Exception ex){ex.printStackTrace();}	
					finally{
					  if(is!=null)
						  is.close();
					  p.destroy();
				  }	
				
				// Picks the message by searching openssl's stderr text; any text that matches
				// neither known phrase is shown in full as the detail.
				if(error.contains("Error decrypting key")){
					throw new Exception("Error al leer la llave privada, su contraseña es incorrecta, vuelvalo a intentar por favor.");	
				}else if(error.contains("unable to load certificate")){
					throw new Exception("No se ha encontrado la carpeta Utilerias32 o no se tiene acceso a los certificados a procesar \""+myPath+"Utilerias32\\openssl.exe\" "+comando);
				}else{
					throw new Exception("Error al leer la llave privada en openSSl, vuelvalo a intentar por favor. Detalle: "+error);	
				}				
			}
		    
		    // waitFor has already returned, so exitValue does not throw and this loop ends on its
		    // first pass.
		    boolean sigue = true;
		    while(sigue==true){
		    	try {
			        p.exitValue();	        
			        sigue = false;
			    }catch(IllegalThreadStateException e){ 
			        sigue= true;
			    }
		    }
		    
		    p.destroy();
		    // Returns the PEM name relative to myPath, not the absolute nuevoPem, matching how the
		    // other methods take their inputs.
		    return priKeyPEMname;
		    
		}catch(InterruptedException | IOException e){
			// Only process-launch and wait failures arrive here; the exceptions thrown above for a
			// non-zero exit are plain Exception and pass straight to the caller. Both kinds of
			// failure are logged through BitacoraPrincipal before a user message is thrown.
			if(e instanceof InterruptedException){
				new BitacoraPrincipal();
				BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
				throw new Exception("Se encontro un problema en tiempo de ejecucion, intentelo nuevamente ó comuniquese a Control 2000, mensaje: "+e.getMessage());			    
			}else if (e instanceof IOException) {
				new BitacoraPrincipal();
				BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
				// Windows reports CreateProcess error=2 when the executable is not found, which
				// here means openssl.exe is not at the expected Utilerias32 path.
				if(e.getMessage().contains("CreateProcess error=2")){
					throw new Exception("No se ha encontrado la carpeta Utilerias32 o no se tiene acceso a los certificados a procesar en temporalesC2K, mensaje: "+e.getMessage());
				}else{
					throw new Exception("La aplicacion no pudo leer los archivos recien generados, por favor cierre la aplicacion he instalela en la carpeta Mis Documentos, mensaje: "+e.getMessage());	
				}
		    }else{
		    	new BitacoraPrincipal();
				BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
		    	throw e;
		    }
		}
	}	
	
	public String creaPfxFromPems(String pubPEMkeyPath,String priPEMkeyPath,String PASS_PFX)  throws Exception {
		// The PFX is named after the private key file name alone: temporalesC2K\a_key.pem gives
		// a_key_pem, so the result is temporalesC2K\a_key_pem.pfx.
		File privateKey =new File(priPEMkeyPath);
		String PFXname = "temporalesC2K\\"+privateKey.getName().replace('.', '_')+".pfx";

    	try{
			String comando = 
			"pkcs12 -export -out "+'"'+myPath+PFXname+'"'+
			" -inkey "+'"'+myPath+priPEMkeyPath+'"'+
			" -in "+'"'+myPath+pubPEMkeyPath+'"';	
			// The certificate PEM goes to -in and the key PEM to -inkey, both relative to myPath;
			// -passout sets the password that protects the new .pfx.
			String[] argumentos = {
				myPath+"Utilerias32\\openssl.exe",
				"pkcs12", "-export",
				"-out", myPath+PFXname,
				"-inkey", myPath+priPEMkeyPath,
				"-in", myPath+pubPEMkeyPath,
				"-passout", "pass:"+PASS_PFX.replace("\"", "\\\"")
			};
			
			Process p = Runtime.getRuntime().exec(argumentos);
		    
		    int resp = p.waitFor();
		    
		    if(resp!=0){
				InputStream is = null;
				String error="";
				try{
					  is = p.getErrorStream();
				int i;
				while ((i = is.read()) != -1){
				    char c = (char) i;
				    error += c;
				  }
				}catch(Exception ex){ex.printStackTrace();}	
					finally{
					  if(is!=null)
						  is.close();
					  p.destroy();
				  }	
				
				if(error.contains("Error decrypting key")){
					throw new Exception("Error al leer el pfx, su contraseña es incorrecta, vuelvalo a intentar por favor.");	
				}else if(error.contains("unable to load certificate")){
					throw new Exception("No se ha encontrado la carpeta Utilerias32 o no se tiene acceso a los certificados a procesar \""+myPath+"Utilerias32\\openssl.exe\" "+comando);
				}else if(error.contains("No certificate matches private key")){
					throw new Exception("Los certificados seleccionados No son hermanos, seleccione la llave privada que le corresponda al certificado publico seleccionado.");						
				}else{
					throw new Exception("Error al leer el pfx en openSSl, vuelvalo a intentar por favor. Detalle: "+error);	
				}				
			}
		    
		    boolean sigue = true;
		    while(sigue==true){
		    	try {
			        p.exitValue();	        
			        sigue = false;
			    }catch(IllegalThreadStateException e){ 
			        sigue= true;
			    }
		    }
		    
		    p.destroy();			
			
		}catch(IOException | InterruptedException e){
			if(e instanceof InterruptedException){
				new BitacoraPrincipal();
				BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
				throw new Exception("Se encontro un problema en tiempo de ejecucion, intentelo nuevamente ó comuniquese a Control 2000, mensaje: "+e.getMessage());			    
			}else if (e instanceof IOException) {
				new BitacoraPrincipal();
				BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
				if(e.getMessage().contains("CreateProcess error=2")){
					throw new Exception("No se ha encontrado la carpeta Utilerias32 o no se tiene acceso a los certificados a procesar en temporalesC2K, mensaje: "+e.getMessage());
				}else{
					throw new Exception("La aplicacion no pudo leer los archivos recien generados, verifique temporalesC2K, mensaje: "+e.getMessage());	
				}
		    }else{
		    	new BitacoraPrincipal();
				BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
		    }
		}
    	// Reached only when openssl exited with zero; the name is relative to myPath.
    	return PFXname;
	}
    
	/**
	 * Funcion creaPemFromCer para leer el certificado publico formato DER y generarlo en formato PEM
	 * 
	 * @param publicKeyPath
	 * @return
	 */
	public String creaPemFromCer(String publicKeyPath)  throws Exception {
		String pubKeyPEMname = "";
		File publicKey =new File(publicKeyPath);
		
    	// A missing source certificate skips openssl entirely and goes to the exception at the end
    	// of the method.
    	if(publicKey.exists()){
    		pubKeyPEMname = "temporalesC2K\\"+publicKey.getName().replace('.', '_')+".pem";

        	try{
				String nuevoPem = myPath+pubKeyPEMname;

				// This string is built only to appear in the error message; the process itself is
				// started from argumentos.
				String comando =  "x509 -inform DER -in \""+myPath+publicKeyPath+"\" -out \""+nuevoPem+"\"";
				String[] argumentos = {
					myPath+"Utilerias32\\openssl.exe",
					"x509", "-inform", "DER",
					"-in", myPath+publicKeyPath,
					"-out", nuevoPem
				};

				Process p = Runtime.getRuntime().exec(argumentos);
			    
			    int resp = p.waitFor();
			    
			    if(resp!=0){
					InputStream is = null;
					String error="";
					try{
						  is = p.getErrorStream();
					int i;
					while ((i = is.read()) != -1){
					    char c = (char) i;
					    error += c;
					  }
					}catch(Exception ex){ex.printStackTrace();}	
						finally{
						  if(is!=null)
							  is.close();
						  p.destroy();
					  }	
					
					if(error.contains("unable to load certificate")){
						throw new Exception("No se ha encontrado la carpeta Utilerias32 o no se tiene acceso a los certificados a procesar \""+myPath+"Utilerias32\\openssl.exe\" "+comando);
					}else{
						throw new Exception("Error al leer la llave publica en openSSl, vuelvalo a intentar por favor. Detalle: "+error);	
					}				
				}
			    
			    boolean sigue = true;
			    while(sigue==true){
			    	try {
				        p.exitValue();	        
				        sigue = false;
				    }catch(IllegalThreadStateException e){ 
				        sigue= true;
				    }
			    }
			    
			    p.destroy();
			    
			}catch(Exception e){
				if(e instanceof InterruptedException){
					new BitacoraPrincipal();
					BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
					throw new Exception("Se encontro un problema en tiempo de ejecucion, intentelo nuevamente ó comuniquese a Control 2000, mensaje: "+e.getMessage());			    
				}else if (e instanceof IOException) {
					new BitacoraPrincipal();
					BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
					if(e.getMessage().contains("CreateProcess error=2")){
						throw new Exception("No se ha encontrado la carpeta Utilerias32 o no se tiene acceso a los certificados a procesar en temporalesC2K, mensaje: "+e.getMessage());
					}else{
						throw new Exception("La aplicacion no pudo leer los archivos recien generados, por favor cierre la aplicacion he instalela en la carpeta Mis Documentos, mensaje: "+e.getMessage());	
					}
			    }else{
			    	new BitacoraPrincipal();
					BitacoraPrincipal.logC2kTareas("Error en CoreOpenSSL  ","severe", e);
			    	throw new Exception("Se encontro un problema en tiempo de ejecucion, intentelo nuevamente ó comuniquese a Control 2000, mensaje: "+e.getMessage());
			    }
			}
    	}else{
			throw new Exception("No se ha podido generar la Copia Temporal del certificado publico, reintente esta opcion o opie manualmente sus certificados a: temporalesC2K y reintente el proceso.");
		}
    	
    	return pubKeyPEMname;
	}	
	
	/**
	 * Metodo extraerOpenSSL para obtener el openssl
	 * 
	 * @param myPath Directorio actual donde se almacenara la carpeta temporal
	 * @throws IOException
	 */
	public void extraerOpenSSL(String myPath) throws IOException{
		try {
		
			File directorio = new File(myPath+"Utilerias32");
			
			// mkdir returns true only when it creates the folder, so the files are copied only on
			// first run and an existing Utilerias32 is never refreshed.
			if(directorio.mkdir()){
				List<String> archivos = new ArrayList<String>();
				archivos.add("openssl.exe");
				archivos.add("libeay32.dll");
				archivos.add("ssleay32.dll");
				archivos.add("openssl.cfg");
				archivos.add("4758cca.dll");
				archivos.add("aep.dll");
				archivos.add("atalla.dll");
				archivos.add("capi.dll");
				archivos.add("chil.dll");
				archivos.add("cswift.dll");
				archivos.add("gmp.dll");
				archivos.add("gost.dll");
				archivos.add("nuron.dll");
				archivos.add("padlock.dll");
				archivos.add("sureware.dll");
				archivos.add("ubsec.dll");
				archivos.add("license.txt");
						
				File outFile = null;
				FileOutputStream out = null;
				InputStream in = null;
				
				ClassLoader myCL = this.getClass().getClassLoader();	
				
					for (String archivo : archivos) {
						
						// Each file is written under Utilerias32 relative to the process's working
						// directory, using the same name as the classpath resource.
						outFile	= new File("Utilerias32/"+archivo);	
						
						//buscar en jar
						in = myCL.getResourceAsStream("Utilerias32/"+archivo);
						out = new FileOutputStream(outFile);
						int c = 0;
						// Copies one byte per read and write, then closes both streams before the
						// next file is opened.
						while ((c = in.read())!=-1) {
							out.write(c);
						}
						in.close();
						out.flush();
						out.close();
					}
				
			}
			
		} catch (IOException e) {
			throw e;
		}
	}
}
