package com.c2k.barraTareas;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * The server's icon in the desktop's tray, with a popup menu whose "Salir" item the server wires up.
 * Throws when the desktop has no tray.
 */
public class IconoBarraTareas {

	public TrayIcon trayIcon;
	public Menu popup = new Menu();

	public IconoBarraTareas() throws AWTException {
		if (!SystemTray.isSupported()) {
			throw new AWTException("El escritorio no tiene bandeja del sistema");
		}
		trayIcon = new TrayIcon(new ImageIcon("C2kTareas_lib" + File.separator + "C2KtareasTbc.png").getImage(), "C2KTareas (CT)", popup);
		trayIcon.setImageAutoSize(true);
		SystemTray.getSystemTray().add(trayIcon);
	}

	public static class Menu extends PopupMenu {

		private static final long serialVersionUID = 1L;

		public MenuItem salir = new MenuItem("Salir");

		public Menu() {
			add(salir);
		}
	}
}
