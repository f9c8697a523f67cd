/*
 * Presents a company as an entity whose attributes live in the inherited value map, keyed in upper
 * case. Each getter reads one fixed key and returns null when it is absent, while toString goes
 * through the inherited lookup with a default, so missing attributes print as "-?-".
 */
package lorlerex.filtre.api;

import i2.application.cerbere.commun.Entreprise;

public class EntrepriseImpl extends EntiteImpl implements Entreprise {
	private static final long serialVersionUID = 2L;

	/**
	 * Keys are upper case to match addValeur, which upper-cases names, so values added under any
	 * case are found by these getters.
	 */
	public static final String	RAISON_SOCIALE = "RAISON_SOCIALE";
	public static final String	SIREN = "SIREN";
	public static final String	ADR_RUE = "ADR_RUE";
	public static final String	ADR_CODEPOSTAL = "ADR_CODEPOSTAL";
	public static final String	ADR_VILLE = "ADR_VILLE";
	public static final String	ADR_PAYS_CODE = "ADR_PAYS_CODE";
	public static final String	ADR_PAYS_NOM = "ADR_PAYS_NOM";
	
	public EntrepriseImpl() {
	}
	
	/**
	 * The given entity's map is adopted by reference, not copied, so later changes made through
	 * either object show in both. The full name and the Cerbere link of the source are not carried
	 * over.
	 */
	public EntrepriseImpl(EntiteImpl entite) {
		this();
		if (entite.getValeurs() != null)
			setValeurs(entite.getValeurs());
	}

	public String getRaisonSociale() {
		return valeurs.get(RAISON_SOCIALE);
	}

	public String getAdressePaysCode() {
		return valeurs.get(ADR_PAYS_CODE);
	}

	public String getAdressePaysNom() {
		return valeurs.get(ADR_PAYS_NOM);
	}

	public String getSIREN() {
		return valeurs.get(SIREN);
	}
	
	public String getAdresseRue() {
		return valeurs.get(ADR_RUE);
	}

	public String getAdresseCodePostal() {
		return valeurs.get(ADR_CODEPOSTAL);
	}
	
	public String getAdresseVille() {
		return valeurs.get(ADR_VILLE);
	}

	public String toString() {
		StringBuilder tos = new StringBuilder("{");
		tos.append("Raison sociale=").append(getValeur(RAISON_SOCIALE, "-?-")).append(";");
		tos.append("adrRue=").append(getValeur(ADR_RUE, "-?-")).append(";");
		tos.append("adrCodePostal=").append(getValeur(ADR_CODEPOSTAL, "-?-")).append(";");
		tos.append("adrVille=").append(getValeur(ADR_VILLE, "-?-")).append(";");
		tos.append("adrPaysCode=").append(getValeur(ADR_PAYS_CODE, "-?-")).append(";");
		tos.append("adrPaysNom=").append(getValeur(ADR_PAYS_NOM, "-?-")).append(";");
		tos.append("SIREN=").append(getValeur(SIREN, "-?-")).append(";");
		tos.append("}");
		return tos.toString();
	}
}
