/*
 * Hosts AppletFirmaDigital in a Swing window. The applet is added and given init and start, and
 * only then is the window packed and shown.
 */
package ec.gov.informatica.firmadigital.applet;

import java.awt.Dimension;

import javax.swing.JFrame;

/**
 * Hace la parte del navegador que aloja el applet: lo pone en una ventana, lo inicia y lo
 * muestra.
 */
public class LanzadorAppletFirmaDigital {

    public static void main(String[] args) {

        AppletFirmaDigital applet = new AppletFirmaDigital();
        // pack sizes the window from this preferred size, so the applet area is 600 by 400.
        applet.setPreferredSize(new Dimension(600, 400));

        JFrame ventana = new JFrame("Firma electrónica de pliegos");
        ventana.add(applet);
        applet.init();
        applet.start();
        ventana.pack();
        ventana.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ventana.setVisible(true);

    }

}
