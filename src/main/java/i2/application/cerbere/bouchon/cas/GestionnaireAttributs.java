package i2.application.cerbere.bouchon.cas;

/**
 * Bouchon CAS du gestionnaire d'attributs.
 */
public class GestionnaireAttributs extends lorlerex.noyau.GestionnaireAttributs {}
