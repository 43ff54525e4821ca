/*
 * Controls the Windows service C2kTareas by running external commands (sc, net through cmd,
 * subinacl and java -jar C2KTareas.jar) and parsing their standard output into the fields shown by
 * the GUI. The constructor fills the service version data from DatosSingleton, and
 * cargarConfiguracion then loads the port, flags and account from C2KProperties before querying
 * the jar version and the start type. getServicestatus runs sc query again on every call, and
 * restartService depends on it. guardar applies a new start mode, reapplies the account only when
 * it differs from the stored one, rewrites the properties file and reloads c2kp so later reads see
 * the saved values.
 */
package com.c2k.gui;

import com.c2k.contextos.DatosSingleton;
import com.c2k.core.ClienteSocket;
import com.c2k.encripta.ChuyCifrado;
import com.c2k.utils.log.Bitacora;
import com.c2k.utils.system.Info;
import com.c2k.utils.util.Constantes;
import com.talrerel.C2KProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

public class ServiceControlS {


	/**
	 * The jar and status fields keep "--" until a command fills them, and they still show "--"
	 * when that command prints nothing or fails.
	 */
	private String verjar="--";
	private String ncjar="--";
	private String fechajar="--";
	private String verservice="--";
	private String ncservice="--";
	private String fechaservice="--";
	private String servicestatus="--";
	/**
	 * puerto is 0 until cargarConfiguracion reads it; stopC2KExe sends "cerrar2" to this port
	 * after stopping the service.
	 */
	private int puerto=0;
	/**
	 * tipoinicio codes are 1 for auto start, 2 for on-demand start and 0 for disabled, as set by
	 * getC2KTipoInicio.
	 */
	private int tipoinicio=0;
	private boolean log=false;
	private boolean ident=false;
	private boolean repl=false;
	private String cuentauser="";
	private String passwordcuentauser;
	/**
	 * The new account and password are set by the caller through the setters before guardar or
	 * configureUser runs, and cambiarCuenta compares them with the stored values.
	 */
	private String newcuentauser;
	private String newpasswordcuentauser;
	/**
	 * c2kp is replaced after guardar writes the file, so getPuerto and the credential checks read
	 * the saved values.
	 */
	private C2KProperties c2kp;
	
	public ServiceControlS(){
		verservice=DatosSingleton.getUnicaInstancia().getVersionC2KTareas();
		ncservice=DatosSingleton.getUnicaInstancia().getNumeroControl();
		fechaservice=DatosSingleton.getUnicaInstancia().getFechaC2KTareas();
		c2kp = new C2KProperties();
		
	}
	
	protected String getJarInfo(){
		String jarInfo="";
		try {
			
			String output = "";
			// The jar is run with the arguments "nada" and "versionJAR", and it is expected to
			// print "version|numero de control|fecha".
			String[] command = new String[]{"java","-jar","C2KTareas.jar","nada","versionJAR"};		
			
			Process p = Runtime.getRuntime().exec(command);
		 
			InputStream in = p.getInputStream();
			Scanner sc = new Scanner(in);
			while (sc.hasNext()){
			 // Scanner.next() drops whitespace, so tokens are joined without spaces; output
			 // "1.0|NC5|x" gives verjar "1.0", ncjar "NC5", fechajar "x".
			 output+=sc.next();
			}
			sc.close();		
			System.out.println("OUTPUT ->"+output+"<-");
			
			if(!output.isEmpty()){

				// version|numero de control|fecha
				String arr[] = output.split("\\|");
				// With fewer than three pipe-separated fields the indexing throws, the catch logs
				// it, and any field already assigned keeps its new value.
				verjar = arr[0];
				ncjar = arr[1];
				fechajar = arr[2];
						
				
			}
			
			jarInfo=output;
			
	  } catch (Exception e) {
	   e.printStackTrace();
	   Bitacora.getUnicaInstancia().escribeError(e.toString());

	  }
		
		return jarInfo;
		
	}
	
	/**
	 * Stores the result in servicestatus instead of returning it; if no state word matches, the
	 * previous status stays.
	 */
	protected void getC2KServiceStatus(){
		try {
			
			String output = "";
			String[] command = new String[]{"sc","query","C2kTareas"};		
			
			Process p = Runtime.getRuntime().exec(command);
		 
			InputStream in = p.getInputStream();
			Scanner sc = new Scanner(in);
			while (sc.hasNext()){
			 output+=sc.next();
			}
			sc.close();		
			// The other streams are closed and waitFor blocks until sc exits, so the status is
			// parsed from complete output.
			p.getErrorStream().close();
			p.getOutputStream().close();
			p.waitFor();
			
			// Whitespace was removed while reading, so the check is a plain substring match; the
			// order running, stopped, paused decides which word wins if several appear.
			if(output.contains("RUNNING") || output.contains("running")){
				
				 servicestatus="Activo";
				
			}else if(output.contains("STOPPED") || output.contains("stopped")){
				
				servicestatus="Detenido";
			}else if(output.contains("PAUSED") || output.contains("paused")){
				
				servicestatus="Pausado";
			}
			
			
	  } catch (Exception e) {
	   e.printStackTrace();
	   Bitacora.getUnicaInstancia().escribeError(e.toString());

	  }
		
		
	}
	
	protected void getC2KTipoInicio(){
		try {
			
			String output = "";
			// sc qc reports the configured start type, not the running state.
			String[] command = new String[]{"sc","qc","C2kTareas"};		
			
			Process p = Runtime.getRuntime().exec(command);
		 
			InputStream in = p.getInputStream();
			Scanner sc = new Scanner(in);
			while (sc.hasNext()){
			 output+=sc.next();
			}
			sc.close();		
			System.out.println("TIPO DE INICIO ->"+output+"<-");
			
			// If none of the start-type words is found, tipoinicio keeps its previous value.
			if(output.contains("AUTO_START") || output.contains("auto_start") ){
				
				 tipoinicio=1;
				
			}else if(output.contains("DEMAND_START") || output.contains("demand_start")){
				
				tipoinicio=2;
			}else if(output.contains("DISABLED") || output.contains("disabled")){
				
				tipoinicio=0;
			}
			
			
	  } catch (Exception e) {
	   e.printStackTrace();
	   Bitacora.getUnicaInstancia().escribeError(e.toString());

	  }
		
		
	}
	
	/**
	 * Stored credentials are passed through EDC2K2 with false, and null or empty values become "".
	 * An exception at any step skips the steps after it, including the jar and start-type queries.
	 */
	public void cargarConfiguracion(){
		
		try{
		
		puerto=c2kp.getPuerto();
		log=c2kp.isUsarlog();
		ident=c2kp.isIdentar();
		repl=c2kp.isRemplazainterfaz();
		cuentauser=c2kp.getCuentauser()==null || c2kp.getCuentauser().isEmpty()?"":new ChuyCifrado().EDC2K2(c2kp.getCuentauser(),false);
		passwordcuentauser=c2kp.getPassworduser()==null || c2kp.getPassworduser().isEmpty()?"":new ChuyCifrado().EDC2K2(c2kp.getPassworduser(),false);
		
		getJarInfo();
		
		getC2KTipoInicio();

		}catch(Exception e){
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

		}
		
	}
	
	
	protected void startC2KService(){
		
		try{
			String cadena="";
			
			// The start is run through cmd /C net start. The read loop lasts until net closes its
			// output, so this call blocks until the start command finishes.
			String[] start = new String[]{"cmd","/C","net","start","C2kTareas"};
			
			Process p = Runtime.getRuntime().exec(start);
			
			
			InputStream in = p.getInputStream();
			
			Scanner scan = new Scanner(in);
			
			while(scan.hasNext()){

				// nextLine joins lines with no separator; the result is only printed.
				cadena+=scan.nextLine();

			}

			scan.close();
			System.out.println("CADENA FINAL ARRANQUE ->"+cadena+"<-");

		}catch(Exception e){
			
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

		
		}
		
	}
	
	
	protected void stopC2KService(){
		
		// Stopping also goes through stopC2KExe, which tells the process on puerto to close after
		// net stop.
		stopC2KExe();

	}
	
	
	
	private void stopC2KExe(){
		try{
			String cadena="";

			String[] stop = new String[]{"cmd","/C","net","stop","C2kTareas"};		
			
			Process p = Runtime.getRuntime().exec(stop);
			
			
			InputStream in = p.getInputStream();
			
			Scanner scan = new Scanner(in);
			
			while(scan.hasNext()){

				cadena+=scan.nextLine();

			}

			scan.close();
			System.out.println("CADENA FINAL DETENER->"+cadena+"<-");
			
			// Runs only if the net stop command did not throw; it uses the puerto loaded by
			// cargarConfiguracion.
			new ClienteSocket().ejecuta("cerrar2",puerto);

		}catch(Exception e){
			
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

		
		}
	}
	
	
	protected void pauseService(){
		try{
			String cadena="";
			
			String[] pause = new String[]{"cmd","/C","net","pause","C2kTareas"};		
			
			Process p = Runtime.getRuntime().exec(pause);			
			
			InputStream in = p.getInputStream();
			
			Scanner scan = new Scanner(in);
			
			while(scan.hasNext()){

				cadena+=scan.nextLine();

			}

			scan.close();
			System.out.println("CADENA PAUSA ->"+cadena+"<-");

		}catch(Exception e){
			
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

		
		}	
		
	}
	
	protected void resumeService(){
		
		try{
			String cadena="";
			
			String[] resume = new String[]{"cmd","/C","net","continue","C2kTareas"};
			
			Process p = Runtime.getRuntime().exec(resume);
			
			
			InputStream in = p.getInputStream();
			
			Scanner scan = new Scanner(in);
			
			while(scan.hasNext()){

				cadena+=scan.nextLine();

			}

			scan.close();
			
			
			System.out.println("CADENA REANUDAR ->"+cadena+"<-");

		}catch(Exception e){
			
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

		
		}	
		
	}
	
	protected void restartService(){
		try{
			
			// getServicestatus runs sc query first, so a restart happens only when the service
			// currently reports "Activo"; otherwise nothing is done.
			if(getServicestatus().equalsIgnoreCase("activo")){
				
				stopC2KService();
				startC2KService();

			}

		}catch(Exception e){
			
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

		
		}
		
	}
	
	
	protected void configureModoArranque(String arranque){
		// "start=" and the mode are passed as separate arguments; guardar passes DEMAND, AUTO or
		// DISABLED.
		String[] config = new String[]{"SC","config","C2kTareas", "start=", arranque};
		String cadena="";
		try {
			
			Process p = Runtime.getRuntime().exec(config);
			
			
			InputStream in = p.getInputStream();
			
			Scanner scan = new Scanner(in);
			
			while(scan.hasNext()){

				cadena+=scan.nextLine();

			}

			scan.close();
			System.out.println("CADENA CONFIGURE ->"+cadena+"<-");
			
		} catch (Exception e) {
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());

			
		}
		
	}
	
	
	/**
	 * Permissions are granted before the credentials are set, and an IllegalArgumentException from
	 * the first step means the credentials are never set.
	 */
	protected void configureUser() throws IllegalArgumentException{
		try {
			//PERMISOS DEL USUARIO SI SE ESPECIFICO UNA CUENTA
			darPermisosUsuario();
			//INYECTO CREDENCIALES
			inyectaCredenciales();

		} catch (Exception e) {

			throw e;
			
		}
		
	}

	private void darPermisosUsuario() {


		String programfiles=System.getenv("PROGRAMFILES");
		// On a 64-bit architecture the x86 Program Files folder is used to find the resource kit
		// tools.
		Constantes.ARCH arch = new Info().getArch();
		if(arch == Constantes.ARCH.X64){
			programfiles=System.getenv("ProgramFiles(x86)");
		}
		Bitacora.getUnicaInstancia().escribeLog("VALOR DE ARCHIVOS DE PROGRAMA->"+programfiles+"<-");

		String toolsDir = programfiles+File.separator+"Windows Resource Kits"+File.separator+"Tools";
		// The command is built before the emptiness check, so newcuentauser must be non-null
		// whenever this runs.
		String[] config = new String[]{toolsDir+File.separator+"subinacl","/service","C2KTareas","/grant="+(getNewcuentauser().trim())+"=TOP"};
		String cadena="";
		try {
		
			// An empty account means LocalSystem, so no permission change is made.
			if(!getNewcuentauser().trim().isEmpty()){

				Bitacora.getUnicaInstancia().escribeLog("CUENTA DEL USUARIO->"+getNewcuentauser().trim()+"<-");

				Process p = Runtime.getRuntime().exec(config, null, new File(toolsDir));
				
				
				InputStream in = p.getInputStream();
				
				Scanner scan = new Scanner(in);
				
				while(scan.hasNext()){
		
					cadena+=scan.nextLine();
		
				}
		
				scan.close();

				Bitacora.getUnicaInstancia().escribeLog("CADENA PERMISOS USUARIO ->"+cadena+"<-");
				// la salida de subinacl trae el numero de objetos procesados
				if(!cadena.isEmpty() && !cadena.contains("1") && !cadena.contains("2")){
					Bitacora.getUnicaInstancia().escribeError("ERROR AL CAMBIAR LOS PERMISOS DEL USUARIO "+getNewcuentauser().trim()+" ->"+cadena+"<-");
					throw new IllegalArgumentException(cadena);

				}

			}

		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			
			if(e instanceof IllegalArgumentException){
								
					throw (IllegalArgumentException) e;
								
			}
			
		}

		
	}

	private void inyectaCredenciales() {
		// The defaults keep the built-in account with a single-space password. A custom account
		// with an empty password also gets " ".
		String user="LocalSystem";
		String pass=" ";
		
		if(!getNewcuentauser().trim().isEmpty()){

			user=getNewcuentauser();
			pass=getNewpasswordcuentauser().isEmpty()?" ":getNewpasswordcuentauser();

		}
		// A custom account is given the ".\" prefix, which names a local machine account, while
		// LocalSystem is passed unchanged.
		String[] config = {"SC","config","C2kTareas","obj=",user.equals("LocalSystem")?user:".\\"+user,"password=",pass};
		// The logged command hides the password behind "****".
		String configLog = "SC config C2kTareas obj=\".\\"+user+"\" password=\"****\"";
		Bitacora.getUnicaInstancia().escribeLog("CONFIGURACION DEL USUARIO Y CONTRASEÑA ->"+configLog+"<-");
		String cadena="";
		try {
			
			Process p = Runtime.getRuntime().exec(config);
			
			
			InputStream in = p.getInputStream();
			
			Scanner scan = new Scanner(in);
			
			while(scan.hasNext()){

				cadena+=scan.nextLine();

			}

			scan.close();
			Bitacora.getUnicaInstancia().escribeLog("CADENA CONFIGURE USER & PASS ->"+cadena+"<-");
			// Success is detected only by the word "CORRECTO" or "SUCCESS" in the output of sc.
			if(!cadena.contains("CORRECTO") && !cadena.contains("SUCCESS")){
				Bitacora.getUnicaInstancia().escribeError("ERROR AL CONFIGURAR EL USUARIO & CONTRASEÑA PARA EL SERVICIO ->"+cadena+"<-");
				throw new IllegalArgumentException(cadena);	

			}
			
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());
			
			if(e instanceof IllegalArgumentException){
								
					throw (IllegalArgumentException) e;
								
				}
			
		}

		
	}
	
	/**
	 * Returns true when the account differs from the stored one (ignoring case) or the password
	 * differs (case-sensitive). The non-short-circuit & evaluates both, and any exception yields
	 * false, so no change is applied.
	 */
	private boolean cambiarCuenta(){
		
		boolean bol=false;
		try{
			
		String cuentatemp=c2kp.getCuentauser().isEmpty()?"":new ChuyCifrado().EDC2K2(c2kp.getCuentauser(),false);
		String passwordtemp=c2kp.getPassworduser().isEmpty()?"":new ChuyCifrado().EDC2K2(c2kp.getPassworduser(),false);
		
		bol=cuentatemp.equalsIgnoreCase(getNewcuentauser())&passwordtemp.equals(getNewpasswordcuentauser())?false:true;
		
		}catch(Exception e){
			
			e.printStackTrace();
		
		}
		
		return bol;
	}
	
	protected void guardar(Properties configuracion) throws IllegalArgumentException {
		
		try {
			
			//CAMBIO DE MODO DE ARRANQUE
			//PERMISOS DEL USUARIO E INYECCION DE CREDENCIALES SI ES QUE HUBO UN CAMBIO
			
			
			
			String modoArranque="";


			
			/**
			 * CAMBIO DE MODO DE ARRANQUE
			 */
			

			switch(configuracion.getProperty("modoArranque")){

			case "Manual":
				
				modoArranque="DEMAND";
				break;
				
			case "Automatico":
				
				modoArranque="AUTO";
				
				break;
				
			case "Deshabilitado":
				
				modoArranque="DISABLED";
				break;
			
			default:
				
				modoArranque="";	
				
				break;


			}

			if(!modoArranque.isEmpty()){

				configureModoArranque(modoArranque);

			}

			
			/**
			 * CHECK SI HUBO CAMBIO EN USUARIO O PASSWORD
			 */
			
			
			if(cambiarCuenta()){
				
				//PERMISOS DEL USUARIO SI SE ESPECIFICO UNA CUENTA
				//INYECTO CREDENCIALES
				
				configureUser();	
				
			}
			
			// A fresh C2KProperties is used only for the ini file path. store replaces the whole
			// file with the contents of configuracion.
			C2KProperties c2k = new C2KProperties();

			try (FileOutputStream out = new FileOutputStream( c2k.getIniFile())) {
				configuracion.store(out,null);
				out.flush();
			}
			c2kp = new C2KProperties();

			
			
			
			
		} catch (Exception e) {
			
			// IllegalArgumentException passes through unchanged. FileNotFoundException is checked
			// before its superclass IOException so it gets its own message. Any other exception is
			// logged and swallowed.
			if(e instanceof IllegalArgumentException){
	
				throw (IllegalArgumentException) e;
				
			}if (e instanceof FileNotFoundException) {
				
				
				
				throw new IllegalArgumentException("El archivo de configuración ini.properties no existe. Verifique los permisos de escritura sobre la carpeta de instalación");
				
				

			} else if (e instanceof IOException) {

				
				throw new IllegalArgumentException
				("No fue posible guardar la información de la configuración en el ini.properties.-"
						+ " Verifique los permisos de escritura sobre la carpeta de instalación");

			}
			
			
			e.printStackTrace();
			Bitacora.getUnicaInstancia().escribeError(e.toString());
			

		}
		
	}

	
	
	public String getVerjar() {
		return verjar;
	}

	public void setVerjar(String verjar) {
		this.verjar = verjar;
	}

	public String getNcjar() {
		return ncjar;
	}

	public void setNcjar(String ncjar) {
		this.ncjar = ncjar;
	}

	public String getFechajar() {
		return fechajar;
	}

	public void setFechajar(String fechajar) {
		this.fechajar = fechajar;
	}

	public String getVerservice() {
		return verservice;
	}

	public void setVerservice(String verservice) {
		this.verservice = verservice;
	}

	public String getNcservice() {
		return ncservice;
	}

	public void setNcservice(String ncservice) {
		this.ncservice = ncservice;
	}

	public String getFechaservice() {
		return fechaservice;
	}

	public void setFechaservice(String fechaservice) {
		this.fechaservice = fechaservice;
	}

	public String getServicestatus() {
		// Each call starts an sc query process and blocks until it ends before returning the
		// status.
		getC2KServiceStatus();
		return servicestatus;
	}

	public void setServicestatus(String servicestatus) {
		this.servicestatus = servicestatus;
	}
	public int getPuerto() {
		return puerto;
	}

	public void setPuerto(int puerto) {
		this.puerto = puerto;
	}

	public boolean isUsarlog() {
		return log;
	}

	public void setUsarlog(boolean usarlog) {
		this.log = usarlog;
	}

	public int getTipoinicio() {
		return tipoinicio;
	}

	public void setTipoinicio(int tipoinicio) {
		this.tipoinicio = tipoinicio;
	}

	public boolean isIdent() {
		return ident;
	}

	public void setIdent(boolean ident) {
		this.ident = ident;
	}

	public boolean isRepl() {
		return repl;
	}

	public void setRepl(boolean repl) {
		this.repl = repl;
	}

	public String getCuentauser() {
		return cuentauser;
	}

	public void setCuentauser(String cuentauser) {
		this.cuentauser = cuentauser;
	}

	public String getPasswordcuentauser() {
		return passwordcuentauser;
	}

	public void setPasswordcuentauser(String passwordcuentauser) {
		this.passwordcuentauser = passwordcuentauser;
	}


	/**
	 * @return the newcuentauser
	 */
	public String getNewcuentauser() {
		return newcuentauser;
	}

	/**
	 * @param newcuentauser the newcuentauser to set
	 */
	public void setNewcuentauser(String newcuentauser) {
		
		this.newcuentauser = newcuentauser;
	}

	/**
	 * @return the newpasswordcuentauser
	 */
	public String getNewpasswordcuentauser() {
		return newpasswordcuentauser;
	}

	/**
	 * @param newpasswordcuentauser the newpasswordcuentauser to set
	 */
	public void setNewpasswordcuentauser(String newpasswordcuentauser) {
		
		this.newpasswordcuentauser = newpasswordcuentauser;
	}
}
