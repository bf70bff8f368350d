// Stand-in server: the in-memory accounts, login sessions (sids) and meetings behind the web API.
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state of one stand-in server. Every method that reads or changes it is synchronized, so the
 * web API, the admin side and the meeting server may use it from any thread. Emails are matched
 * without regard to case.
 */
final class ServerState {

    /** The session types the admin side may create. */
    static final List<String> SESSION_TYPES = List.of("meeting", "webinar", "classroom");

    /** One account: its password and whether logging in needs a second-factor code. */
    static final class Account {
        final String email;
        final String password;
        final boolean secondFactor;

        Account(String email, String password, boolean secondFactor) {
            this.email = email;
            this.password = password;
            this.secondFactor = secondFactor;
        }
    }

    /** One meeting (the app calls them sessions), owned by an account. */
    static final class Session {
        final String code;
        final String name;
        final String ownerEmail;
        final String type;
        final boolean registrationRequired;
        /** True while the meeting is running; the meeting server sets it. */
        volatile boolean active;

        Session(String code, String name, String ownerEmail, String type, boolean registrationRequired) {
            this.code = code;
            this.name = name;
            this.ownerEmail = ownerEmail;
            this.type = type;
            this.registrationRequired = registrationRequired;
        }
    }

    /** A user registered for a meeting; the join uid lets them in. */
    static final class Registration {
        final String joinUid;
        final String sessionCode;
        final String userName;

        Registration(String joinUid, String sessionCode, String userName) {
            this.joinUid = joinUid;
            this.sessionCode = sessionCode;
            this.userName = userName;
        }
    }

    /** A login-dialog attempt that passed the password and waits for its second-factor code. */
    static final class PendingLogin {
        final String email;
        final String code;

        PendingLogin(String email, String code) {
            this.email = email;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    /** sid to account email; an ended or expired sid is removed. */
    private final Map<String, String> sids = new HashMap<>();
    /** login-dialog state token to the attempt waiting for its code */
    private final Map<String, PendingLogin> pendingLogins = new HashMap<>();
    /** account email (key form) to the code of its latest attempt */
    private final Map<String, String> currentCodes = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** web token to account email, for the meeting server to check a join */
    private final Map<String, String> webTokens = new HashMap<>();
    /** join uid to registration, for the meeting server to check a join */
    private final Map<String, Registration> registrations = new HashMap<>();

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** Returns null when the account was made, else the reason it was not. */
    synchronized String createAccount(String email, String password, boolean secondFactor) {
        if (email == null || email.trim().isEmpty() || !email.contains("@"))
            return "Please enter a valid email address.";
        if (password == null || password.isEmpty())
            return "Please enter a password.";
        if (accounts.containsKey(key(email)))
            return "An account with this email address already exists.";
        accounts.put(key(email), new Account(email.trim(), password, secondFactor));
        return null;
    }

    synchronized Account account(String email) {
        return email == null ? null : accounts.get(key(email));
    }

    /** The account when the password matches, else null. */
    synchronized Account checkPassword(String email, String password) {
        Account account = account(email);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** Starts a login session for the account and returns its sid. */
    synchronized String newSid(Account account) {
        String sid = token(16);
        sids.put(sid, account.email);
        return sid;
    }

    /** The account a sid belongs to, or null when the sid is unknown, ended or expired. */
    synchronized Account accountForSid(String sid) {
        String email = sid == null ? null : sids.get(sid);
        return email == null ? null : account(email);
    }

    synchronized void endSid(String sid) {
        if (sid != null)
            sids.remove(sid);
    }

    /** Expires every sid of the account; returns how many there were. */
    synchronized int expireSids(String email) {
        Account account = account(email);
        if (account == null)
            return 0;
        int before = sids.size();
        sids.values().removeIf(owner -> owner.equals(account.email));
        return before - sids.size();
    }

    /**
     * Opens a second-factor step for the account: a fresh six-digit code, kept as the account's
     * current code, and the state token the login dialog sends back with the code.
     */
    synchronized String startSecondFactor(Account account) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String state = "code-" + token(12);
        pendingLogins.put(state, new PendingLogin(account.email, code));
        currentCodes.put(key(account.email), code);
        return state;
    }

    synchronized PendingLogin pendingLogin(String state) {
        return state == null ? null : pendingLogins.get(state);
    }

    /** Ends a second-factor step (its code was right); the account has no current code after it. */
    synchronized void finishSecondFactor(String state) {
        PendingLogin pending = pendingLogins.remove(state);
        if (pending != null && pending.code.equals(currentCodes.get(key(pending.email))))
            currentCodes.remove(key(pending.email));
    }

    /** The code of the account's latest second-factor step, or null when none is open. */
    synchronized String secondFactorCode(String email) {
        return email == null ? null : currentCodes.get(key(email));
    }

    /** Creates a meeting with a new nine-digit code. */
    synchronized Session createSession(Account owner, String name, String type, boolean registrationRequired) {
        String code;
        do {
            code = String.valueOf(100_000_000 + random.nextInt(900_000_000));
        } while (sessions.containsKey(code));
        Session session = new Session(code, name, owner.email, type, registrationRequired);
        sessions.put(code, session);
        return session;
    }

    /** The meeting with this code; dashes and spaces in the code are ignored. */
    synchronized Session session(String code) {
        return code == null ? null : sessions.get(code.replaceAll("[^0-9]", ""));
    }

    /** The account's meetings, oldest first. */
    synchronized List<Session> sessionsOf(Account owner) {
        List<Session> list = new ArrayList<>();
        for (Session session : sessions.values())
            if (session.ownerEmail.equals(owner.email))
                list.add(session);
        return list;
    }

    /** A new web token that stands for the account when joining a meeting. */
    synchronized String newWebToken(Account account) {
        String token = token(16);
        webTokens.put(token, account.email);
        return token;
    }

    /** Registers a user for a meeting and returns the registration with its join uid. */
    synchronized Registration register(Session session, String userName) {
        Registration registration = new Registration(token(16), session.code, userName);
        registrations.put(registration.joinUid, registration);
        return registration;
    }

    /** The email of the account a web token stands for, or null for an unknown token. */
    synchronized String accountForWebToken(String token) {
        return token == null ? null : webTokens.get(token);
    }

    /** The registration with this join uid, or null when there is none. */
    synchronized Registration registration(String joinUid) {
        return joinUid == null ? null : registrations.get(joinUid);
    }

    /** Random lower-case hex of the given number of bytes (sids, tokens, join uids); any thread. */
    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
