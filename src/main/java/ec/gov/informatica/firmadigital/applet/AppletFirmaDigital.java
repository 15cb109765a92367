/*
 * Swing applet that signs a chosen file and writes the result beside it with a ".p7m" suffix, and
 * verifies such a file back into its content, delegating both operations to one FirmaDigital
 * instance. init builds a fixed-position GUI on the event thread. The radio-button listeners
 * record the chosen certificate source in tipo_certificado and show or hide the certificate-file
 * row. The Examinar buttons fill the read-only path fields. FIRMAR and VERIFICAR read the selected
 * file, call FirmaDigital, write the output file and report the outcome and signer data in an HTML
 * label. All state lives in the GUI fields and tipo_certificado, which the sign action reads at
 * click time.
 */
package ec.gov.informatica.firmadigital.applet;

import ec.gov.informatica.firmadigital.FirmaDigital;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicBorders;

/**
 *
 * APPLET realizado en java
 * SOPORTA certificado en: TOKEN (ikey 2032,Aladdin,SD) y ARCHIVO
 * Funcionalidad: Firma electronica (seleccionar archivo a firmar, que debe ser en formato ZIP y firmar)
 *
 */
public class AppletFirmaDigital extends JApplet {

    private static final long serialVersionUID = -6721434772432590373L;

    private static final Logger logger = Logger.getLogger(AppletFirmaDigital.class.getName());
    //GUI
    private JButton botonBuscarArchivoFirmar = new JButton();
    private JButton botonBuscarArchivoCertificado = new JButton();
    private JButton botonFirmar = new JButton();
    private JButton botonVerificar = new JButton();
    private JLabel lblIngresarClave = new JLabel();
    private JPanel panelFondo = new JPanel();
    private JPanel panelTitulo = new JPanel();
    private JLabel lblDispositivo = new JLabel();
    private JLabel lblTitulo = new JLabel();
    private JLabel lblDerechos = new JLabel();
    private JLabel lblArchivoCert = new JLabel();
    private JLabel lblArchivoFirmar = new JLabel();
    private JLabel lblMensajes = new JLabel();

    /**
     * These are created in crearGUI rather than here because their constructor arguments set the
     * initial selection.
     */
    private JRadioButton isTokenIkey = null;
    private JRadioButton isTokenAlladin = null;
    private JRadioButton isTokenSD = null;
    private JRadioButton isCertificado = null;

    private ButtonGroup grupo_tipos = new ButtonGroup();

    /**
     * Code passed to FirmaDigital.firmar: "1" to "3" for the three token buttons and "4" for a
     * certificate file, set by each radio listener; the default "1" matches the one button left
     * selected after the group is built.
     */
    private String tipo_certificado = "1";

    private JTextField txtRutaArchivoFirmar = new JTextField();
    private JTextField txtRutaArchivoCertificado = new JTextField();

    /**
     * Declared as JTextField but holds a JPasswordField, so getText hands the typed password to
     * firmar as a String.
     */
    private JTextField txtPassword = new JPasswordField();

    /**
     * mostrar_mensaje reads the signer data from this same instance after each sign or verify
     * call.
     */
    FirmaDigital firmaDigital = new FirmaDigital();

    /**
     * Init inicializa los componentes graficos de la aplicacion
     */
    @Override
    public void init() {
        try {
            // invokeAndWait builds the components on the event-dispatch thread and blocks init
            // until they exist; any failure, including an interruption, is printed and rethrown.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    crearGUI();
                }
            });
        } catch (Exception e) {
            System.err.println("Error en el metodo init()");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * crearGUI, crea todos los contenedores para el applet
     */
    private void crearGUI() {

        resize(600, 400);

        panelFondo.setBackground(Color.WHITE);
        // With a null layout every component is placed only by its setBounds values, all inside
        // the 600x400 area set by resize.
        panelFondo.setLayout(null);
        panelFondo.setBounds(0, 0, 600, 400);
        panelFondo.setBorder(new BasicBorders.ButtonBorder(new Color(100, 150, 205),new Color(100, 150, 205),new Color(100, 150, 205),new Color(100, 150, 205)));

        // ------ contenedor del titulo
        panelTitulo.setBackground(new Color(100, 150, 200));
        panelTitulo.setLayout(null);
        panelTitulo.setBounds(0, 0, 600, 60);

        lblTitulo.setFont(new Font("DialogInput",Font.PLAIN, 20));
        lblTitulo.setForeground(new Color(0, 50, 100));
        lblTitulo.setText("Firma electrónica de pliegos");
        lblTitulo.setBounds(30, 0, 450, 30);

        lblDerechos.setFont(new Font("DialogInput",Font.PLAIN, 10));
        lblDerechos.setForeground(new Color(50, 50, 50));
        lblDerechos.setText("ENTIDAD DE EJEMPLO, 2013, Licencia GPL");
        lblDerechos.setBounds(170, 45, 450, 12);
        panelTitulo.add(lblDerechos);

        panelTitulo.add(lblTitulo);
        panelFondo.add(panelTitulo);



        lblMensajes.setFont(new Font("DialogInput",Font.PLAIN, 12));
        lblMensajes.setForeground(new Color(0, 50, 100));
        lblMensajes.setBounds(30, 200, 450, 190);
        panelFondo.add(lblMensajes);



        lblDispositivo.setBounds(30, 70, 120, 20);
        lblDispositivo.setBackground(Color.WHITE);
        lblDispositivo.setText("Tipo Certificado:");
        panelFondo.add(lblDispositivo);

        isTokenIkey = new JRadioButton("iKey 2032",true);
        isTokenIkey.setBackground(Color.WHITE);
        isTokenIkey.setBounds(170, 70, 100, 20);
        
        isTokenAlladin = new JRadioButton("eTokenPro",true);
        isTokenAlladin.setBackground(Color.WHITE);
        isTokenAlladin.setBounds(270, 70, 110, 20);
        
        isTokenSD = new JRadioButton("Security Data",true);
        isTokenSD.setBackground(Color.WHITE);
        isTokenSD.setBounds(380, 70, 130, 20);
        
        isCertificado = new JRadioButton("Archivo",false);
        isCertificado.setBackground(Color.WHITE);
        isCertificado.setBounds(510, 70, 85, 20);
        
        // Three buttons were constructed as selected, but ButtonGroup.add deselects a selected
        // button joining a group that already has a selection, so only isTokenIkey stays selected,
        // matching the default "1".
        grupo_tipos.add(isTokenIkey);
        grupo_tipos.add(isTokenAlladin);
        grupo_tipos.add(isTokenSD);
        grupo_tipos.add(isCertificado);
        
        panelFondo.add(isTokenIkey);
        panelFondo.add(isTokenSD);      
        panelFondo.add(isTokenAlladin);      
        panelFondo.add(isCertificado);

        isTokenIkey.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event){
                             
                // Token choices hide the certificate-file row; only the file choice, code "4",
                // shows it.
                verComponentesCertificado(false);
                tipo_certificado = "1";
       
            }
        });    

        isTokenAlladin.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event){
                             
                verComponentesCertificado(false);
                tipo_certificado = "2";
       
            }
        });

        isTokenSD.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event){
                             
                verComponentesCertificado(false);
                tipo_certificado = "3";              
       
            }
        });        

        isCertificado.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event){
                             
                verComponentesCertificado(true);
                tipo_certificado = "4";            
       
            }
        });

      
        lblArchivoFirmar.setBounds(30, 150, 140, 20);
        lblArchivoFirmar.setText("Archivo ZIP:");
        panelFondo.add(lblArchivoFirmar);

        txtRutaArchivoFirmar.setBounds(170, 150, 300, 20);
        // Read-only, so the path can only come from the file chooser.
        txtRutaArchivoFirmar.setEditable(false);
        panelFondo.add(txtRutaArchivoFirmar);

        botonBuscarArchivoFirmar.setBounds(480, 150, 100, 20);
        botonBuscarArchivoFirmar.setText("Examinar");
        botonBuscarArchivoFirmar.setBackground(Color.WHITE);
        botonBuscarArchivoFirmar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                buscarArchivoFirmar();
            }
        });
        
        panelFondo.add(botonBuscarArchivoFirmar);
        
        lblIngresarClave.setText("Clave          :");
        lblIngresarClave.setBounds(30, 180, 200, 20);
        panelFondo.add(lblIngresarClave);

        txtPassword.setBounds(170, 180, 190, 20);
        panelFondo.add(txtPassword);
      
        
        botonFirmar.setText("FIRMAR");
        botonFirmar.setBackground(Color.WHITE);
        botonFirmar.setBounds(370, 180, 100, 20);
        panelFondo.add(botonFirmar);

         botonFirmar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                firmarArchivo();

            }
        });

        botonVerificar.setText("VERIFICAR");
        botonVerificar.setBackground(Color.WHITE);
        botonVerificar.setBounds(480, 180, 100, 20);
        panelFondo.add(botonVerificar);

        botonVerificar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                verificarArchivo();
            }
        });
        

        add(panelFondo);
    }

    /**
     * Muestra una ventana de dialogo para buscar el archivo a firmar
     */
    private void buscarArchivoFirmar() {

        JFileChooser fileChooser = new JFileChooser();

        String signFileName = txtRutaArchivoFirmar.getText();
        // With an empty field, new File("").getParentFile() is null and setCurrentDirectory(null)
        // opens the chooser in the user's default directory; otherwise it reopens in the folder of
        // the previous choice.
        File directory = (new File(signFileName)).getParentFile();
        fileChooser.setCurrentDirectory(directory);

        // On cancel the field keeps its previous path.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedFile = fileChooser.getSelectedFile().getAbsolutePath();
            txtRutaArchivoFirmar.setText(selectedFile);
        }

    }

    /**
     * Firma un archivo en formato ZIP
     */
    private void firmarArchivo() {

        try {            
            String name = txtRutaArchivoFirmar.getText();
            File file = new File(name);
            byte[] data = getBytesFromFile(file);
            
            // The certificate path is passed in every mode; it stays empty until the file choice
            // shows its row and the user picks a file.
            byte[] firmado = firmaDigital.firmar(data, txtPassword.getText(), tipo_certificado, txtRutaArchivoCertificado.getText());
      
            // An empty result writes nothing and leaves the message label unchanged; for
            // C:/docs/pliego.zip the output is C:/docs/pliego.zip.p7m, replacing any existing file
            // of that name.
            if (firmado.length > 0) {
                
                //se escribe el archivo resultante
                writeToFile(name + ".p7m", firmado);
                mostrar_mensaje("F");
                System.out.println("== > El applet completo exitosamente la firma, se genero el archivo: "+name+".p7m");
            }

        } catch (Exception e) {
            // The error message is shown before rethrowing; the exception then propagates out of
            // the button listener on the event thread.
            mostrar_mensaje("E");
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * verificarArchivo, si el archivo fue firmado, extrae el archivo original
     */
    private void verificarArchivo() {

        try {
          
            String name = txtRutaArchivoFirmar.getText();
            File file = new File(name);
            byte[] data = getBytesFromFile(file);
            
            byte[] verificado = firmaDigital.verificar(data);

            // replace removes every ".p7m" in the path, so C:/docs/pliego.zip.p7m is written out
            // as C:/docs/pliego.zip.
            if (verificado.length > 0) {
                
                //se escribe el archivo resultante
                writeToFile(name.replace(".p7m",""), verificado);
                
                mostrar_mensaje("V");
                System.out.println("== > El applet completo exitosamente la verificacion, se genero el archivo: "+name.replace(".p7m",""));
            }

        } catch (Exception e) {
            mostrar_mensaje("E");
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Lee un archivo y devuelve un arreglo de bytes;
     *
     * @param file
     * @return el arreglo de bytes que representa el archivo
     */
    private byte[] getBytesFromFile(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {

            //se obtiene el tamanio del archivo
            long length = file.length();

            // The size is taken before reading and narrowed to int, so the whole file has to fit
            // in one array.
            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than requested, so the loop keeps filling from offset
            // until the array is full or read returns -1 at end of stream.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {

                offset += numRead;
            }

            //se verifica si se completo la lectura del archivo
            if (offset < bytes.length) {
                // Reached when the stream ends before the recorded length, for example if the file
                // shrank after length() was taken.
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        }
    }

    /*
    escribe los datos en un archivo
     */
    private void writeToFile(String name, byte[] data) throws Exception {

        //se escribe el archivo
        File someFile = new File(name);
        // FileOutputStream creates the file or truncates an existing one; try-with-resources
        // closes it even if write throws.
        try (FileOutputStream fos = new FileOutputStream(someFile)) {
            fos.write(data);
            fos.flush();
        }
    }

    /**
     * Muestra una ventana de dialogo, para buscar archivo certificado.p12
     */
    private void buscarCertificado() {

        // Uses the same directory logic as buscarArchivoFirmar; it is invoked only from the
        // certificate row's Examinar button.
        JFileChooser fileChooser = new JFileChooser();

        String certFileName = txtRutaArchivoCertificado.getText();
        File directory = (new File(certFileName)).getParentFile();
        fileChooser.setCurrentDirectory(directory);

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedCertFile = fileChooser.getSelectedFile().getAbsolutePath();
            txtRutaArchivoCertificado.setText(selectedCertFile);
        }

    }
    
    /*
    Permite rederizar mensajes para el applet
    */
    public void mostrar_mensaje (String tipo){
        
        // Wrapping the text in HTML lets the JLabel break lines; "E" reports an error, "F" a
        // signature and "V" a verification, and any other code leaves an empty html body that
        // clears the label.
        String mensaje = "<html>";
        
        if (tipo.equals("E")) {
             mensaje += "<b>Existio errores en la operación, verifique la consola de java</b>";
        }
        
        if (tipo.equals("F")) {
             // Each signer field comes from its own call to firmaDigital.getDatosUsuarioActual(),
             // made after the firmar call that produced the file.
             mensaje += "Firma Electronica Realizada con exito:<br/>"
                          + "Archivo original: "+txtRutaArchivoFirmar.getText()+"<br/>"
                          + "Archivo firmado: "+txtRutaArchivoFirmar.getText()+".p7m<br/><br/>"
                          + "Firmante:<br/>"
                          + "Nombre: "+firmaDigital.getDatosUsuarioActual().getNombre() + " " + firmaDigital.getDatosUsuarioActual().getApellido()+"<br/>"
                          + "Cedula: "+firmaDigital.getDatosUsuarioActual().getCedula()+"<br/>"
                          + "Institucion: "+firmaDigital.getDatosUsuarioActual().getInstitucion()+"<br/>"
                          + "Cargo: "+firmaDigital.getDatosUsuarioActual().getCargo();
        }
        
        if (tipo.equals("V")) {
             mensaje += "Verificación realizada con exito:<br/>"
                          + "Archivo original: "+txtRutaArchivoFirmar.getText()+"<br/>"
                          + "Archivo firmado: "+txtRutaArchivoFirmar.getText().replace(".p7m","")+"<br/><br/>"
                          + "Firmante:<br/>"
                          + "Nombre: "+firmaDigital.getDatosUsuarioActual().getNombre() + " " + firmaDigital.getDatosUsuarioActual().getApellido()+"<br/>"
                          + "Cedula: "+firmaDigital.getDatosUsuarioActual().getCedula()+"<br/>"
                          + "Institucion: "+firmaDigital.getDatosUsuarioActual().getInstitucion()+"<br/>"
                          + "Cargo: "+firmaDigital.getDatosUsuarioActual().getCargo();
        }
        
      
        
        mensaje += "</html>";
        lblMensajes.setText(mensaje);
        
        panelFondo.repaint();
    }


    /*
     * Muestra los componentes para seleccionar el archivo que contiene el certificado
     */
    public void verComponentesCertificado(boolean estado) {
        
        // Runs on every radio click. Each call resets bounds and visibility and adds the three
        // components again. Container.add first removes a component from its current parent, so
        // none is duplicated in panelFondo. Until the first click the row is not in the panel at
        // all.
        lblArchivoCert.setBounds(30, 120, 140, 20);
        lblArchivoCert.setText("Archivo certificado:");
        lblArchivoCert.setVisible(estado);
        panelFondo.add(lblArchivoCert);

        txtRutaArchivoCertificado.setBounds(170, 120, 300, 20);
        txtRutaArchivoCertificado.setVisible(estado);
        txtRutaArchivoCertificado.setEditable(false);
        panelFondo.add(txtRutaArchivoCertificado);
        
        botonBuscarArchivoCertificado.setBounds(480, 120, 100, 20);
        botonBuscarArchivoCertificado.setText("Examinar");
        botonBuscarArchivoCertificado.setBackground(Color.WHITE);
        botonBuscarArchivoCertificado.setVisible(estado);
        // el listener se registra una sola vez, aunque el metodo se llame varias veces
        if (botonBuscarArchivoCertificado.getActionListeners().length == 0) {
            botonBuscarArchivoCertificado.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    buscarCertificado();
                }
            });
        }

        panelFondo.add(botonBuscarArchivoCertificado);
        
        // The repaint redraws the panel after visibility changes on components placed with a null
        // layout.
        panelFondo.repaint();

    }

   

}
