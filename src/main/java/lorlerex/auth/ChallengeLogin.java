package lorlerex.auth;

import lorlerex.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service de gestion des challenges de protection contre la soummission en rafale des form de connexion. 
 */
public class ChallengeLogin {

	private static ChallengeLogin _instance;
	private 	  final int DEFAULT_TIMEOUT = 300; // 5 minutes
	private 	  final int DEFAULT_FLUSH_TIMEOUT = 900; // 15 minutes
	private static Logger logger = Logger.getLogger(ChallengeLogin.class);
	private Map<String, Token> waiting; // cle : String ; valeur : Token
	private String sid; // SID
	private int inc; // incrementateur de jetons
	private int timeout; // delai de validité d'un challenge
	private int flushTimeout; // delai entre deux purges
	private long flushLast; // derniere purge
	
	private int type = 1; // challenge en liste
	
	static {
		// The instance is created when the class loads, so getInstance never returns null and
		// needs no locking.
		_instance = new ChallengeLogin();
	}
	
	private ChallengeLogin() {
		long now = new Date().getTime();
		waiting = new HashMap<String, ChallengeLogin.Token>();
		// The SID is "1-" followed by the creation time in milliseconds. For a time of 1000, type
		// 1 challenges read "1-1000-0", "1-1000-1", and so on.
		sid = "1-" + now;
		inc = 0;
		timeout = DEFAULT_TIMEOUT;
		flushTimeout = DEFAULT_FLUSH_TIMEOUT;
		flushLast = now;
	}

	/**
	 * @return instance Singleton.
	 */
	public static ChallengeLogin getInstance() {
		return _instance;
	}
	
	/**
	 * Attribue un challenge en liste ou le calcule, selon le type en cours. <p/>
	 * Pour la methode en liste, le challenge est borne entre 2 identifiants, soit:<ul>
	 * <li>SID : identifiant unique </li>
	 * <li>incrementateur : allie a SID, le challenge est garanti comme unique tout d'abord en memoire, donc au niveau d'un serveur, puis en dehors de la JVM par refresh de SID si incr = Integer.MAXVALUE</li>
	 * </ul>
	 * 
	 * @param userid identifiant du client (ex.: UserAgent)
	 * @return challenge de type 1 au format: SID-incr ; de type 2: SID=dateTs
	 */
	public synchronized String getChallenge(String userid) {
		String ch = null;
	
		if(type == 1) {
			// Post-increment: the challenge uses the current counter value. When the counter
			// reaches Integer.MAX_VALUE it goes back to 0 and the SID is renewed, so no earlier
			// key is reissued. MAX_VALUE itself is never handed out.
			ch = sid + "-" + inc++;
			if(inc == Integer.MAX_VALUE) {
				inc = 0;
				sid = "1-" + new Date().getTime(); // nouveau SID
			}
			Token t = new Token(ch, userid, new Date().getTime());
			waiting.put(ch, t);
			logger.debug("attribution d'un challenge de type 1 : " + ch);
		}
		else if(type == 2) { 
			// Type 2 stores nothing. Validity rests only on the SID prefix and the embedded
			// timestamp.
			ch = sid + "=" + new Date().getTime();
			logger.debug("attribution d'un challenge de type 2 : " + ch);
		}
		else {
			throw new IllegalStateException("Type de challenge invalide : " + type);
		}
		return ch;
	}
	
	/**
	 * Valide le challenge du pour la methode 1: <ul>
	 * <li> validation de la presence du challenge dans le pool (avec autorisation de validation qu'une seule et unique fois)</li>
	 * <li>validation du delai de vie</li>
	 * </ul>
	 * <p>Purge des challenges du pool si aucune demande de validation n'a eu lieu depuis un certain laps de temps.</p>
	 * @param ch challenge a verifier
	 * @param reqid identifiant de la requete (ex.: UserAgent)
	 * @return validite du challenge
	 */
	public synchronized boolean validChallenge(String ch, String reqid) {
		if(ch == null) return false;
		boolean ok = false;
		
		if(type == 2) { // challenge: SID=DATE
			int pos = ch.indexOf("=");
			// Needs an '=' with at least one character after it and a prefix equal to the current
			// SID. Challenges issued before a SID renewal are refused.
			if(pos != -1 && pos < ch.length()-1 && sid.equals(ch.substring(0, pos))) {
				try {
					long creationDate = Long.parseLong(ch.substring(pos + 1), 10);
					long now = new Date().getTime();
					// un challenge daté du futur n'a pas été émis par ce serveur
					ok = creationDate <= now && ((now - creationDate) <= (long)timeout * 1000);
					if(!ok) logger.debug("challenge de type 2 expiré : " + ch);
				}
				catch(NumberFormatException ne) {
					logger.debug("challenge de type 2 au mauvais format : " + ch);
				}
			}
			// Type 2 returns here: it runs no purge and writes no final log line.
			return ok;
		}
		else { // valid challenge: challenge class 1
			// Every type other than 2 takes the list path, including values that getChallenge
			// rejects.
			long now = new Date().getTime();
			
			Token t = waiting.get(ch);
			
			if(t != null) {
				// reqid must not be null whenever a token exists for ch, since it is dereferenced
				// here.
				if(reqid.equals(t.getReqid())) {
					if((now - t.getCreated()) <= (long)timeout * 1000) {
						ok = true;
					}
				}
				else {
					logger.debug(String.format("challenge de type 2 de mauvais identifiant : %s <> %s : %s", reqid, t.getReqid(), ch));
				}
				// suppression : un challenge n'est valide qu'une seule fois
				logger.dev("suppression du challenge de la liste : " + ch);
				// The token is removed even on a reqid mismatch or expiry, so any attempt uses the
				// challenge up.
				waiting.remove(ch);
			}
			else {
				logger.debug("challenge de type 1 non trouvé : " + ch);
			}
			
			// purge - si le pool n'est pas vide et si le delai depuis la derniere purge est depasse
			if(!waiting.isEmpty() && (now - flushLast) >= (long)flushTimeout * 1000) {
				logger.debug("debut de purge des challenges expirés");
				Iterator<String> itr = waiting.keySet().iterator();
				String _ch;
				// Keys are collected first and removed after the loop, because removing through
				// the map while iterating its key set throws ConcurrentModificationException.
				List<String> toClean = new ArrayList<String>();
				while(itr.hasNext()) {
					_ch = itr.next();
					t = waiting.get(_ch);
					// a supprimer?
					if((now - t.getCreated()) > (long)timeout * 1000) {
						logger.dev("challenge éligible à la suppression : " + _ch);
						toClean.add(_ch);
					}
				}
				if(toClean.size() > 0) {
					for(int i = 0; i < toClean.size(); i++) {
						waiting.remove(toClean.get(i));
						logger.dev("challenge supprimé : " + toClean.get(i));
					}
				}
				// The purge time is reset even when nothing was removed.
				flushLast = now;
				logger.debug("fin de purge des challenges expirés, future purge : " + (new Date(now).toString()));
			}
		}
		logger.dev("validation challenge [" + ch + "] : " + ok);
		return ok;
	}
	
	/**
	 * class representant un challenge valide:<ul>
	 * <li>key: challenge associé</li>
	 * <li>reqid: identifiant de la requete ; idéalement (UserAgent)</li>
	 * <li>date de création</li></ul>
	 */
	class Token {
		String key, reqid;
		long created;
		Token(String key, String reqid, long created) {
			this.key = key;
			this.reqid = reqid;
			this.created = created;
		}
		long getCreated() { return created; };
		String getReqid() { return reqid; }	
		String getKey() { return key; }
	}

	/**
	 * @return le delai exprime en secondes de purge du pool
	 */
	public int getFlushTimeout() {
		return flushTimeout;
	}
	
	/**
	 * @return le delai exprime en secondes de validite d'un challenge.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Valeur alternative au delai de purge par defaut
	 * @param flushTimeout delai exprime en secondes
	 */
	public void setFlushTimeout(int flushTimeout) {
		this.flushTimeout = flushTimeout;
	}

	/**
	 * Valeur alternative au delai de validite par defaut
	 * @param timeout delai exprime en secondes
	 */
	public void setTimeout(int timeout) {
		// Expiry is computed at validation time, so a new value also applies to challenges already
		// issued.
		this.timeout = timeout;
	}

	/**
	 * @return type de challenge : 1 en liste, 2 horodate.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param challengeType 1 pour challenge en liste, 2 pour challenge horodate
	 */
	public void setType(int challengeType) {
		// Switching type does not clear pending tokens. Values other than 1 or 2 make getChallenge
		// throw, while validChallenge treats them as a list.
		type = challengeType;
	}

	
}
