package lorlerex.noyau.annuaire.xml;

import lorlerex.noyau.annuaire.ressources.ServiceRessource;
import lorlerex.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class XMLParser {

	protected String xmldoc;
	private XMLDirectoryHandler xmlhandler;
    /**
     * Standard JAXP property names used to request W3C schema validation.
     */
    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static Logger logger = Logger.getLogger(XMLParser.class);

	// constructeur sans paramètre
	/**
	 * 
	 * @throws IOException 
	 */
	public XMLParser()
	throws IOException {
		super();
		this.xmlhandler = new XMLDirectoryHandler();
	}
	
	// constructeur avec paramètre
	/**
	 * 
	 * @param xmlfile
	 * @throws IOException 
	 */
	public XMLParser(String xmlfile) 
	throws IOException {
		this();
		setFile(xmlfile);
	}
	
	/**
	 * Fichier destiné au parsage
	 * @param xmldoc Nom du fichier
	 */
	public void setFile(String xmldoc) {
		// s'assure que le nom de fichier est crédible
		if (xmldoc == null || xmldoc.length() == 0) {
			throw new IllegalArgumentException("Nom de fichier XML absent");
		}
		this.xmldoc = xmldoc;
	}
	
	// parsage
	/**
	 * 
	 * @throws IOException 
	 */
	@SuppressWarnings("resource")
	public void parse() 
	throws IOException {
		// Closed by parse(InputStream) in its finally block.
		InputStream istr = new FileInputStream(xmldoc);
		parse(istr);
	}

	// parsage
	/**
	 * 
	 * @throws IOException
	 */
	public void parse(InputStream xmlstr)
	throws IOException {
		InputStream xsdstr = null;
		try {
			// récupère le support d'entrée de la donnée
			if (xmlstr == null) {
				throw new IOException("Flux de donné vide");
			}
			
			// 1) création du parseur XML
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// pas de résolution des entités externes
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxparser = null;
			// If the parser rejects the schema properties, it falls back to non-validating parsing
			// instead of failing; a missing XSD raises IOException instead and aborts.
			try {
				// analyse qui nécessite un schéma
				xsdstr = ServiceRessource.getInstance().getAnnuaireXSD();
				if (xsdstr == null) {
					throw new IOException("Schéma XML annuaire non trouvé");
				}
				// autorise le namespace
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				// aggrégation du parseur
				saxparser = factory.newSAXParser();
				saxparser.setProperty(
						JAXP_SCHEMA_LANGUAGE, 
						W3C_XML_SCHEMA
				);
				saxparser.setProperty(
						XMLParser.JAXP_SCHEMA_SOURCE,
						xsdstr
				);
				logger.dev("validation par schéma XML possible");
			} catch (SAXException e) {
				// analyse qui ne nécessite pas l'adossage d'un schéma XML
				factory.setNamespaceAware(false);
				factory.setValidating(false);
				// aggrégation du parseur
				saxparser = factory.newSAXParser();
				logger.dev("validation par schéma XML impossible");
			}
			
			// 2) parsage
			saxparser.parse(xmlstr, xmlhandler); 

		} catch (ParserConfigurationException e) {
			String errMsg = "initialisation incorrecte du parseur XML";
			throw new IOException(errMsg + " : " + e.getMessage());
		} catch (SAXException e) {
			String errMsg = "fichier XML incorrect";
			throw new IOException(errMsg + " : " + e.getMessage());
		} catch (IOException e) {
			// Also wraps the missing-stream and missing-schema IOExceptions and handler I/O
			// errors, losing the original message prefix.
			String errMsg = "initialisation incorrecte du gestionnaire d'analyse XML";
			throw new IOException(errMsg + " : " + e.getMessage());
		} finally {
			if (xmlstr != null) {
				// Closes the caller's stream in every case, including on failure.
				xmlstr.close();
			}
			if (xsdstr != null) {
				xsdstr.close();
			}
		}
	}
	
	// retourne le gestionnaire
	public XMLDirectoryHandler getXMLHandler() {
		return this.xmlhandler;
	}
}
