/*
 * Models a tree of organisational entities, each with a local name, a postal address, a SIREN
 * string, free-form extensions, a service flag and a set of attached users. addChild, removeChild
 * and detachFromParent keep each parent's child set and each child's parent link in step. addUser
 * and removeUser do the same for a user and its entity back-reference. Names resolve upward into
 * slash-separated paths (getFullName, getUnitName) and downward through findChildByName, which
 * splits a path on the separator and matches each segment ignoring case. findUserByMail and
 * getUsers(true) walk the subtree depth-first, and printTree dumps it.
 */
package lorlerex.noyau.annuaire;

import lorlerex.noyau.annuaire.ressources.ServiceRessource;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SysEntite {

    // ------------------------------------------------------
    // ------------------- ATTRIBUTS ------------------------
    // ------------------------------------------------------

    /** séparateur pour le nom complet */
    public static final String NAME_SEPARATOR = "/";

    /** nom littéral */
    private String localname;

    /** parent */
    private SysEntite parent;

    /** enfants */
    private Set<SysEntite> childs;

    /** utilisateurs rattachés */
    private Set<SysUtilisateur> users;

    /** numéro SIREN */
    private String siren;

    /** adresse de l'entite */
    private String adrRue;

    private String adrVille;

    private String adrCodepostal;

    private String adrPaysCode;

    /**
     * Derived label with no setter of its own; only setAdrPaysCode writes it, so it always follows
     * the current code.
     */
    private String adrPaysNom;

    /** drapeau spécifiant le service ou non */
    private boolean service = false;

    /** champs personalisés */
    private Map<String, String> extensions;

    /**
     * constructeur sans nom : lève toujours une exception, un nom est
     * obligatoire.
     */
    public SysEntite() {
        this(null);
    }

    /**
     * Création d'une entité. Le nom est obligatoire. Ensuite, il sera possible
     * de modifier son attribut [nom littéral] par (@see #setLocalName(String)).
     * 
     * @param pmlocalname
     *            nom de l'entité
     * 
     * @throws IllegalArgumentException
     *             si le nom est nul
     */
    public SysEntite(String pmlocalname) {
        if (pmlocalname == null) {
            throw new IllegalArgumentException("nom d'entité nul");
        }
        setLocalName(pmlocalname);
        childs = new HashSet<SysEntite>();
        users = new HashSet<SysUtilisateur>();
        extensions = new HashMap<String, String>();
        // Going through the setter resolves adrPaysNom at construction as well, not only the code.
        setAdrPaysCode("FR");
    }

    public String getLocalName() {
        return localname;
    }

    public void setLocalName(String name) {
        localname = name;
    }

    public SysEntite getParent() {
        return parent;
    }

    /**
     * Sets this side of the link only and leaves both parents' child sets untouched; addChild,
     * removeChild and detachFromParent are the calls that move an entity within the tree.
     */
    public void setParent(final SysEntite parent) {
        this.parent = parent;
    }

    public String getAdrCodepostal() {
        return adrCodepostal;
    }

    public void setAdrCodepostal(String adrCodepostal) {
        this.adrCodepostal = adrCodepostal;
    }

    public String getAdrRue() {
        return adrRue;
    }

    public void setAdrRue(String adrRue) {
        this.adrRue = adrRue;
    }

    public String getAdrVille() {
        return adrVille;
    }

    public void setAdrVille(String adrVille) {
        this.adrVille = adrVille;
    }

    public String getAdrPaysCode() {
        return adrPaysCode;
    }

    public String getAdrPaysNom() {
        return adrPaysNom;
    }

    public void setAdrPaysCode(String code) {
        this.adrPaysCode = code;
        try {
            // The label comes from the ServiceRessource singleton; an IOException there stores
            // "(inconnu)" as the label while the code itself is still kept.
            this.adrPaysNom = ServiceRessource.getInstance().getPaysLibelle(
                this.adrPaysCode);
        } catch (IOException e) {
            this.adrPaysNom = "(inconnu)";
        }
    }

    public String getSIREN() {
        return siren;
    }

    public void setSIREN(String siren) {
        this.siren = siren;
    }

    /**
     * Positionnement d'un nouvel état pour le service
     * 
     * @param service
     */
    public void setService(boolean service) {
        this.service = service;
    }

    /**
     * Obtention de l'état de service courant.
     * 
     * @return si oui ou non il est un service
     */
    public boolean isService() {
        return this.service;
    }

    public void addExtension(String nom, String valeur) {
        this.extensions.put(nom, valeur);
    }

    public String getExtension(String nom) {
        return this.extensions.get(nom);
    }

    public Set<SysEntite> getChilds() {
        // Returns the live set, unlike getUsers, which builds a copy.
        return childs;
    }

    public Set<SysUtilisateur> getUsers() {
        return getUsers(false);
    }

    public Set<SysUtilisateur> getUsers(boolean recursif) {
        // A new set is built on each call, so adding to or removing from the result never changes
        // this entity's attached users.
        Set<SysUtilisateur> allUsers = new HashSet<SysUtilisateur>();
        allUsers.addAll(this.users);
        if (recursif) {
            Iterator<SysEntite> iter = this.childs.iterator();
            while (iter.hasNext()) {
                // Each child contributes its whole subtree; SysUtilisateur defines no equals or
                // hashCode, so users are merged by identity.
                allUsers.addAll((iter.next()).getUsers(true));
            }
        }
        return allUsers;
    }

    public String getFullName() {
        // Built by recursion from the root down: for root "siege", child "rh" and grandchild
        // "paie", the grandchild yields "siege/rh/paie".
        String fullname = this.localname;
        if (this.parent != null) {
            fullname = this.parent.getFullName() + NAME_SEPARATOR
                + this.localname;
        }
        return fullname;
    }

    public String getUnitName() {
        String unitName = null;
        // Climbing stops at the nearest service: if "rh" is a service under "siege", its child
        // "paie" gives "rh/paie", and a root that is not a service gives null.
        if (this.isService()) { // c'est un service
            unitName = this.localname;
        } else if (this.parent != null) { // objet standard
            unitName = this.parent.getUnitName() + NAME_SEPARATOR
                + this.localname;
        }
        return unitName;
    }

    public SysEntite getService() {
        if (this.isService()) {
            return this;
        }
        // Returns this entity or its nearest ancestor flagged as a service, or null when there is
        // none.
        return (this.parent == null ? null : this.parent.getService());
    }

    // ------------------------------------------------------
    // ------------------- RECHERCHE ------------------------
    // ------------------------------------------------------

    public SysEntite findChildByName(LinkedList<String> names, boolean recursive) {
        SysEntite result = null;

        // The caller's list is consumed: each level removes the segment it handled, so pass a copy
        // if the list is needed afterwards.
        if (names == null || names.isEmpty()) {
            throw new IllegalArgumentException("nom d'entité absent");
        }

        String firstName = names.getFirst();
        SysEntite _entite;

        // recherche de l'entité enfant
        Iterator<SysEntite> iter = this.childs.iterator();
        // The first child whose local name matches ignoring case is taken; addChild refuses two
        // children whose names differ only by case, so at most one can match.
        while (iter.hasNext()) {
            _entite = iter.next();
            if (_entite.getLocalName().equalsIgnoreCase(firstName)) {
                result = _entite;
                break;
            }
        }

        // recherche récursive sur le reste du nom
        names.removeFirst();
        // The search goes deeper only when this level matched, recursion is on and segments
        // remain. With recursive false only the first segment counts, so [rh, paie] returns the
        // child "rh".
        if (result != null && recursive && !names.isEmpty()) {
            return result.findChildByName(names, recursive);
        } else {
            return result;
        }
    }

    public SysEntite findChildByName(LinkedList<String> names) {
        return findChildByName(names, true);
    }

    public SysEntite findChildByName(String name, boolean recursive) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("nom d'entité absent");
        }

        // tokenisation du nom
        StringTokenizer tokenizer = new StringTokenizer(name, NAME_SEPARATOR);
        LinkedList<String> names = new LinkedList<String>();
        while (tokenizer.hasMoreElements()) {
            names.addLast(tokenizer.nextToken());
        }

        // recherche
        return findChildByName(names, recursive);
    }

    public SysEntite findChildByName(String name) {
        return findChildByName(name, true);
    }

    public SysUtilisateur findUserByMail(String mail) {
        return findUserByMail(mail, true);
    }

    public SysUtilisateur findUserByMail(String mail, boolean recursif) {
        if (mail == null || mail.length() == 0) {
            throw new IllegalArgumentException("mail absent");
        }

        boolean found = false;
        SysUtilisateur user = null;

        // recherche dans les utilisateurs rattachés
        Iterator<SysUtilisateur> iterusr = this.users.iterator();
        while (iterusr.hasNext()) {
            SysUtilisateur _user = iterusr.next();
            // Comparison ignores case; SysUtilisateur.setMel already stores mails lowercased.
            if (_user.getMel().equalsIgnoreCase(mail)) {
                user = _user;
                found = true;
                break;
            }
        }

        // recherche récursive dans les sous-entités
        if (!found && recursif) {
            Iterator<SysEntite> itersrv = this.childs.iterator();
            while (itersrv.hasNext() && user == null) {
                SysEntite _entite = itersrv.next();
                user = _entite.findUserByMail(mail, true);
            }
        }
        return user;
    }

    // ------------------------------------------------------
    // ------------------- MODIFICATION ---------------------
    // ------------------------------------------------------

    /**
     * supprime le rattachement de cette entité au parent
     */
    public void detachFromParent() {
        // A root has no parent, so nothing happens for it.
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
    }

    /**
     * supprime l'entité enfant de l'entité
     * 
     * @param entite
     *            enfant à détacher
     */
    public void removeChild(SysEntite entite) {
        if (entite == null) {
            throw new IllegalArgumentException("entite à détacher nulle");
        }
        // Removal goes by local name, ignoring case, rather than by the instance passed in.
        removeChild(entite.getLocalName());
    }

    /**
     * supprime une enfant via le nom d'entité
     * 
     * @param name
     *            nom de l'entité à détacher
     */
    public void removeChild(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("nom d'entité absent");
        }
        Iterator<SysEntite> iter = this.childs.iterator();
        while (iter.hasNext()) {
            SysEntite _entite = iter.next();
            // Only the first match is removed, and its parent link is cleared too. Removing
            // through the iterator keeps the loop from failing with a
            // ConcurrentModificationException.
            if (_entite.getLocalName().equalsIgnoreCase(name)) {
                _entite.setParent(null);
                iter.remove();
                break;
            }
        }
    }

    /**
     * supprime l'association de l'utilisateur pour l'entité
     * 
     * @param user
     *            utilisateur à détacher
     */
    public void removeUser(SysUtilisateur user) {
        if (user == null) {
            throw new IllegalArgumentException("Utilisateur à detacher nul");
        }
        // Delegates by mail, so matching is case-insensitive on the mail, not on the instance.
        removeUser(user.getMel());
    }

    /**
     * supprime l'association d'un utilisateur via son adresse de messagerie
     * 
     * @param mel
     *            adresses éléctronique
     */
    public void removeUser(String mel) {
        if (mel == null || mel.length() == 0) {
            throw new IllegalArgumentException("mel utilisateur absent");
        }
        Iterator<SysUtilisateur> iter = this.users.iterator();
        while (iter.hasNext()) {
            SysUtilisateur _user = iter.next();
            if (_user.getMel().equalsIgnoreCase(mel)) {
                // Clears the user's back-reference in addition to dropping it from this entity's
                // set.
                _user.setEntite(null);
                iter.remove();
                break;
            }
        }
    }

    /**
     * rattache une entité enfant à cette entité
     * 
     * @param child
     *            entité enfant
     */
    public void addChild(SysEntite child) {
        if (child == null) {
            throw new IllegalArgumentException(
                "Impossible de rattacher une entité nulle à une entité parent");
        }
        // An entity has one parent at a time, so it is first taken out of its current parent's
        // children.
        if (child.getParent() != null) {
            child.detachFromParent();
        }
        SysEntite _child;
        Iterator<SysEntite> iterc = this.childs.iterator();
        // A child whose local name equals an existing child's name, ignoring case, is rejected,
        // which keeps findChildByName and removeChild(String) unambiguous.
        while (iterc.hasNext()) {
            _child = iterc.next();
            if (_child.getLocalName().equalsIgnoreCase(child.getLocalName())) {
                throw new IllegalArgumentException("Entite ["
                    + child.getFullName() + "] déjà rattachée à ["
                    + this.getFullName() + "]");
            }
        }
        // SysEntite defines no equals or hashCode, so the set rejects only the very same instance
        // here.
        if (!this.childs.add(child)) {
            throw new IllegalArgumentException("Entite ["
                + child.getFullName() + "] déjà rattachée à ["
                + this.getFullName() + "]");
        } else {
            // The parent link is set only once the child is actually in the set.
            child.setParent(this);
        }
    }

    /**
     * rattache un utilisateur à l'entité
     * 
     * @param user
     *            utilisateur à rattacher
     */
    public void addUser(SysUtilisateur user) {
        if (user == null) {
            throw new IllegalArgumentException(
                "Impossible de rattacher un utilisateur nul à une entité");
        }
        // A user belongs to at most one entity; detachFromService removes it from its current
        // entity by mail and clears its entity link before it is added here.
        if (user.getEntite() != null) {
            user.detachFromService();
        }
        // Set membership is by identity, since SysUtilisateur defines no equals or hashCode.
        if (!this.users.add(user)) {
            throw new IllegalArgumentException("Utilisateur "
                + user.getMel() + " déjà rattaché "
                + this.getFullName());
        } else {
            user.setEntite(this);
        }
    }

    // ------------------------------------------------------
    // ----------------- METHODES UTILITAIRES ---------------
    // ------------------------------------------------------

    public String toString() {
        StringBuffer tos = new StringBuffer(this.localname).append("{");
        tos.append("siren=").append(this.siren).append(";");
        tos.append("adrRue=").append(this.adrRue).append(";");
        tos.append("adrCodePostal=").append(this.adrCodepostal).append(";");
        tos.append("adrVille=").append(this.adrVille).append(";");
        tos.append("pays=").append(this.adrPaysCode).append(";");
        // Extensions are printed in HashMap iteration order.
        Iterator<String> iter = this.extensions.keySet().iterator();
        String _name;
        tos.append("extensions{");
        while (iter.hasNext()) {
            _name = iter.next();
            tos.append(_name).append("=").append(this.extensions.get(_name))
                .append(";");
        }
        tos.append("}}");
        return tos.toString();
    }

    /**
     * Affichage de l'arborescence de l'entité.
     * 
     * @param writer
     *            le buffer d'impression
     * @param level
     *            le niveau d'indentation
     * @param indent
     *            nombre de charactères d'indentation
     */
    public void printTree(PrintStream writer, int level, int indent) {
        // Prints the children, not this entity itself, so calling it on a root lists everything
        // below that root.
        Iterator<SysEntite> iter_c = this.childs.iterator();
        SysEntite _entite;

        // tabulation
        StringBuffer _indent = new StringBuffer();
        // The dash prefix is printed level times. With level 1 and indent 2, a child prints as
        // "--rh{...}", its users as "--.mel{...}", and a grandchild as "----paie{...}".
        for (int k = 0; k < indent; k++) {
            _indent.append("-");
        }

        // parcours des sous-entités
        while (iter_c.hasNext()) {
            _entite = iter_c.next();
            for (int j = 0; j < level; j++) {
                writer.print(_indent);
            }
            // Uses the child's toString, which starts with its local name, not its full path.
            writer.println(_entite);

            // utilisateurs de l'entite
            Iterator<SysUtilisateur> iter_u = _entite.getUsers().iterator();
            while (iter_u.hasNext()) {
                for (int j = 0; j < level; j++) {
                    writer.print(_indent);
                }
                writer.println("." + iter_u.next());
            }
            // Recurses depth-first, one level deeper, after the child's own users are printed.
            _entite.printTree(writer, level + 1, indent);
        }
    }

}
