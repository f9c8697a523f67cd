package i2.application.cerbere.filtre;

/**
 * Filtre Web permettant la gestion de l'authentification dans l'application.
 */
public class FiltreCerbere extends lorlerex.filtre.FiltreCerbere {}
