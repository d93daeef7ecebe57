;; Implements the CaStorageService protocol over PostgreSQL. `init` checks config and loads the
;; passphrase before building a delayed-init pool, so a bad config or passphrase file fails startup
;; before any connection is attempted. Every protocol method reads `:db` and the shared atoms from
;; the service context at call time. Each database call runs in its own `jdbc/db-transaction*`,
;; read-only for queries. Hot paths are wrapped in a `Callable` proxy and passed to a Codahale
;; `Timer`, which returns the body's value and also records calls that throw. Private keys enter as
;; PEM and are re-encrypted as PKCS#8 under the current passphrase; they leave through decryption
;; into one of the two key caches.
(ns ^{:doc "Trapperkeeper service implementing CaStorageService backed by PostgreSQL.

   In `init`: reads certificate-authority.database config, creates a HikariCP
   connection pool with migratus migrations, reads and caches the CA private-key
   passphrase (checking for a .new file from an interrupted rotation), and
   resolves the signer entity's SKI via a post-migration callback.

   In `stop`: closes the pool, clears the cached passphrase, and clears the
   cached signer PrivateKey.

   Signer key caching and reader/writer coordination: the service holds an
   in-memory cache of the signer entity's decrypted PrivateKey in
   :!cached-signer-key (an atom), guarded by :signer-key-rwlock (a
   ReentrantReadWriteLock).

   Writers (rotate-private-key-passphrase!, import-private-key!,
   delete-private-key!, delete-ca-entity!, both store-ca-entity! arities,
   set-entity-alias!, the cache-populate phase of 2-arg sign-with-ca-key, and
   stop) acquire the WRITE lock so their mutation of !passphrase and/or
   !cached-signer-key is exclusive against all readers and other writers.

   Readers that need a consistent view of !passphrase and the DB-stored
   ciphertext (get-private-key, the non-signer branch of 3-arg sign-with-ca-key)
   acquire the READ lock around the !passphrase deref + DB read + decrypt so
   they cannot observe a torn state during a rotation in flight.

   The 2-arg sign-with-ca-key cache-hit fast path is intentionally lock-free:
   it deref's !cached-signer-key once into a local. The captured PrivateKey
   reference remains valid even if a concurrent rotation `reset!`s the atom
   to nil \u2014 rotation invalidates the cache pointer but does NOT mutate the
   underlying PrivateKey object, which carries the same key material before
   and after a passphrase change (only the at-rest encryption changes).
   Cache-MISS still goes through the WRITE lock so a freshly-decrypted key
   is always populated against a consistent !passphrase + DB state.

   General-purpose key caching: :!key-cache (an atom of map from SKI to
   `{:private-key PrivateKey :public-key PublicKey}`) memoizes the decrypted
   JCA key objects produced by get-private-key and get-public-key. This
   avoids paying PBKDF2 on every CRL regenerate (the writer thread calls
   get-private-key once per revoke batch). Cache hits are lock-free for the
   same reason as the 2-arg sign fast path: the underlying asymmetric key
   material is invariant across passphrase rotation. Cache misses go through
   the READ lock so a populate sees a consistent !passphrase + DB row, and
   so the populate is serialised against the writers below. Writers that
   change key material (import-private-key!, both store-ca-entity! arities,
   delete-private-key!, delete-ca-entity!) hold the WRITE lock across their
   DB write AND cache dissoc, so a concurrent reader cache-miss cannot
   interleave the writer's commit and re-populate the cache with a stale
   key. rotate-private-key-passphrase! clears the entire cache after the
   rotation transaction commits.

   All lock acquisitions use tryLock with a timeout (db-timeout-ms) to
   prevent indefinite blocking."}
  puppetlabs.services.ca.database-storage-service
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.set :as set]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.jdbc-util.core :as jdbc-util]
            [puppetlabs.jdbc-util.migration :as migration]
            [puppetlabs.jdbc-util.pool :as db-pool]
            [puppetlabs.kitchensink.file :as ksf]
            [puppetlabs.kitchensink.time :as ks-time]
            [puppetlabs.metrics :as metrics]
            [puppetlabs.puppetserver.ca.database-storage :as db-storage]
            [puppetlabs.puppetserver.ca.migration-core :as migration-core]
            [puppetlabs.services.ca.database-storage-metrics :as db-storage-metrics]
            [puppetlabs.services.ca.storage-metrics-common :as storage-metrics-common]
            [puppetlabs.services.protocols.ca-storage :as ca-storage]
            [puppetlabs.ssl-utils.core :as utils]
            [puppetlabs.trapperkeeper.core :as tk]
            [puppetlabs.trapperkeeper.services :as tk-services]
            [puppetlabs.trapperkeeper.services.status.status-core :as status-core]
            [slingshot.slingshot :as sling])
  (:import (java.io IOException)
           (java.nio.file Files StandardCopyOption)
           (java.security Signature)
           (java.util.concurrent TimeUnit)
           (java.util.concurrent.locks Lock ReentrantReadWriteLock)
           (org.bouncycastle.pkcs PKCSException)
           (puppetlabs.jdbc_util.pool PoolLifetime)))

;; Directory of migrations that `await-migrations!` checks against the database. If it lists
;; migrations that CaMigrationService never applies, the wait can only end by timing out.
(def ^:private migration-dir "migrations/ca")

;; Used when certificate-authority.database.connection-timeout is unset.
(def ^:private default-connection-timeout-ms 30000)

;; Longest sleep between polls in await-migrations!.
(def ^:private migration-wait-poll-interval-ms 1500)

;; Used when certificate-authority.database.migration-wait-timeout-ms is unset.
(def ^:private default-migration-wait-timeout-ms 300000)

;; Largest accepted migration-wait-timeout-ms (30 minutes).
(def ^:private max-migration-wait-timeout-ms
  ;; Evaluates to 1800000 ms, the figure quoted in `validate-db-config!`'s error message.
  (ks-time/min->ms 30))

(defn- await-migrations!
  "Polls `uncompleted-migrations` against `migration-db` until empty or the
   deadline expires. Throws `::migration-wait-timeout` on expiry so TK
   bootstrap fails loudly instead of the pool sitting parked indefinitely.

   The unbounded helper in jdbc-util's pool ns would hang forever if
   CaMigrationService is missing from bootstrap.cfg or itself failed to
   migrate — a startup-time DoS that is indistinguishable from a slow but
   progressing migration. Bound it here.

   Cap each sleep at `(min poll-interval remaining-ms)` so a small
   configured `timeout-ms` (e.g. 200ms in tests) cannot be overshot by a
   full poll interval. Log at INFO on the first iteration that actually
   has to wait, so an operator scanning logs sees that DSS is gated on
   CaMigrationService rather than silently stuck."
  [migration-db migration-dir timeout-ms]
  ;; The deadline is fixed once, before the loop. Every later remaining-time calculation subtracts
  ;; from it, so total waiting is bounded no matter how many polls run. A slow
  ;; `uncompleted-migrations` query can still push past the deadline by up to that query's own
  ;; duration.
  (let [deadline (+ (System/currentTimeMillis) timeout-ms)]
    ;; `logged-waiting?` starts false and every `recur` passes true, so the INFO line is written at
    ;; most once per call.
    (loop [logged-waiting? false]
      (cond
        ;; Migrations are checked before the deadline, so an already-migrated database returns nil
        ;; at once, even with a very small timeout.
        (empty? (migration/uncompleted-migrations migration-db migration-dir))
        nil

        ;; Reached only while migrations remain. At or past the deadline it throws instead of
        ;; sleeping again, and that failure propagates out of `post-migration-fn`.
        (>= (System/currentTimeMillis) deadline)
        (sling/throw+
          {:kind ::migration-wait-timeout
           :msg (i18n/trs "Timed out after {0}ms waiting for CaMigrationService to apply CA database migrations. Verify CaMigrationService is in bootstrap.cfg and its logs show migration progress."
                          timeout-ms)})

        :else
        ;; Example: with 1500 ms poll interval and 200 ms remaining, the sleep is 200 ms. If the
        ;; clock passes the deadline between the two reads, `remaining` goes negative and `max 0`
        ;; turns it into a zero-length sleep before the next check throws.
        (let [remaining (- deadline (System/currentTimeMillis))
              sleep-ms  (max 0 (min migration-wait-poll-interval-ms
                                    remaining))]
          (when-not logged-waiting?
            (log/info (i18n/trs "Waiting for CaMigrationService to apply CA database migrations (timeout {0}ms)."
                                timeout-ms)))
          ;; `Thread/sleep` clears the interrupt flag when it throws. Setting the flag again before
          ;; rethrowing lets code further up the stack still see the thread as interrupted.
          (try
            (Thread/sleep sleep-ms)
            (catch InterruptedException e
              (.interrupt (Thread/currentThread))
              (throw e)))
          (recur true))))))

;; Expands inline, so body runs in the caller's scope and its value is returned. The write lock of
;; a `ReentrantReadWriteLock` is reentrant, so a thread already holding it can nest this macro. A
;; thread holding only the read lock cannot upgrade and would wait until the timeout.
(defmacro ^:private with-signer-key-write-lock
  "Acquires the WRITE lock of `rwlock` within `timeout-ms` milliseconds,
   executes body, then releases. Throws `:lock-timeout` if the lock cannot
   be acquired in time. Use for any mutation of !passphrase, !cached-signer-key,
   or any DB write whose ciphertext / passphrase invariant must exclude
   concurrent decrypt readers."
  [rwlock timeout-ms & body]
  `(let [lock# ^java.util.concurrent.locks.Lock (.writeLock ~rwlock)
         timeout# ~timeout-ms]
     ;; When `tryLock` returns false the body never runs and nothing is unlocked. The `finally`
     ;; only releases a lock that was actually acquired, so an exception in body still frees it.
     (if (.tryLock lock# timeout# java.util.concurrent.TimeUnit/MILLISECONDS)
       (try
         ~@body
         (finally
           (.unlock lock#)))
       ;; Symbols are fully qualified because the expansion lands in the caller's namespace, which
       ;; may not alias slingshot or i18n.
       (slingshot.slingshot/throw+
         {:kind :lock-timeout
          :msg (puppetlabs.i18n.core/tru "Timed out after {0}ms waiting to acquire signer key write lock." timeout#)}))))

;; Same shape as the write-lock macro. Do not nest the write-lock macro inside this one on the same
;; thread, since a held read lock cannot be upgraded and the inner `tryLock` would time out.
(defmacro ^:private with-signer-key-read-lock
  "Acquires the READ lock of `rwlock` within `timeout-ms` milliseconds,
   executes body, then releases. Throws `:lock-timeout` on timeout. Use to
   read !passphrase + DB ciphertext + decrypt as one atomic unit against
   passphrase rotation; multiple readers may proceed concurrently."
  [rwlock timeout-ms & body]
  `(let [lock# ^java.util.concurrent.locks.Lock (.readLock ~rwlock)
         timeout# ~timeout-ms]
     ;; Readers share the lock with each other. `tryLock` fails within the timeout when the write
     ;; side stays unavailable, for example during a rotation that re-encrypts many keys.
     (if (.tryLock lock# timeout# java.util.concurrent.TimeUnit/MILLISECONDS)
       (try
         ~@body
         (finally
           (.unlock lock#)))
       (slingshot.slingshot/throw+
         {:kind :lock-timeout
          :msg (puppetlabs.i18n.core/tru "Timed out after {0}ms waiting to acquire signer key read lock." timeout#)}))))

;; Checks run in order: presence, then type and sign, then the cap. Example: 0 fails `pos?`; the
;; string "5000" fails `int?`; 1800001 passes both but exceeds the cap. An absent timeout returns
;; nil, so init applies its default.
(defn validate-db-config!
  "Throws a structured error when certificate-authority.database is absent, or
   when migration-wait-timeout-ms is present but not a positive integer, or when
   it exceeds the 30-minute (1800000ms) cap. Exposed for unit testing."
  [config]
  ;; Only truthiness is tested, so an empty map `{}` passes here and missing connection keys
  ;; surface later as nil entries in the JDBC spec.
  (when-not (get-in config [:certificate-authority :database])
    (sling/throw+
      {:kind ::missing-db-config
       :msg (i18n/trs "DatabaseStorageService requires certificate-authority.database configuration. Add the database connection settings to ca.conf.")}))
  (let [timeout (get-in config [:certificate-authority :database :migration-wait-timeout-ms])]
    ;; nil means unset. `int?` accepts any fixed-width integer type, including the Long values
    ;; HOCON yields.
    (when timeout
      (when-not (and (int? timeout) (pos? timeout))
        (sling/throw+
          {:kind ::invalid-migration-wait-timeout
           :msg (i18n/trs "certificate-authority.database.migration-wait-timeout-ms must be a positive integer; got {0}" (pr-str timeout))}))
      ;; Reached only with a positive integer, so this is a plain numeric comparison against the
      ;; cap.
      (when (> timeout max-migration-wait-timeout-ms)
        (sling/throw+
          {:kind ::invalid-migration-wait-timeout
           :msg (i18n/trs "certificate-authority.database.migration-wait-timeout-ms must not exceed {0}ms (30 minutes); got {1}"
                          max-migration-wait-timeout-ms timeout)})))))

;; Each caller supplies its own `error-map`, so `get-private-key` includes `:ski` in its error
;; while the signer path uses a signer-specific message. The original exception always travels
;; under `:cause`.
(defn- decrypt-pkcs8-or-throw!
  "Decrypt `pkcs8-pem` with `passphrase` via
   `puppetlabs.ssl-utils.core/pkcs8-pem-str->private-key`, returning the
   decrypted `PrivateKey`. On failure, throws a slingshot map built by
   assoc'ing `:cause` onto `error-map`. Only the exception types
   raised by the PKCS#8 decrypt path for wrong passphrase or malformed
   PEM (`PKCSException`, `IOException`, `IllegalArgumentException`) are
   wrapped; anything else is left to propagate so genuine programming
   bugs and JCE provider faults are not silently masked as decrypt
   errors."
  [pkcs8-pem passphrase error-map]
  ;; Three separate catch clauses with identical bodies narrow wrapping to exactly these types. Any
  ;; other exception escapes unchanged and bypasses `error-map`.
  (try
    (utils/pkcs8-pem-str->private-key pkcs8-pem passphrase)
    (catch PKCSException e
      (sling/throw+ (assoc error-map :cause e)))
    (catch IOException e
      (sling/throw+ (assoc error-map :cause e)))
    (catch IllegalArgumentException e
      (sling/throw+ (assoc error-map :cause e)))))

;; The caught slingshot map is re-thrown with only `:kind` replaced, so its `:msg` and other fields
;; reach callers intact.
(defn read-passphrase-file
  "Reads and returns the trimmed string content of the file at `path`.
   Throws a structured ::missing-passphrase-file error with an actionable
   message when the file is absent. Delegates to migration-core but re-throws
   under this namespace's ::missing-passphrase-file kind to preserve the
   public API for existing callers."
  [path]
  ;; The selector matches only migration-core's kind. Other failures, such as an unreadable file,
  ;; propagate untouched.
  (sling/try+
    (migration-core/read-passphrase-file path)
    (catch [:kind :puppetlabs.puppetserver.ca.migration-core/missing-passphrase-file] e
      (sling/throw+ (assoc e :kind ::missing-passphrase-file)))))

;; The `.new` file wins whenever it exists, even if the canonical file is also present. It is read
;; with `slurp` plus `str/trim`, which strips whitespace at both ends rather than only a trailing
;; newline. The canonical file goes through `read-passphrase-file` instead, which supplies the
;; structured missing-file error.
(defn load-passphrase
  "Loads the CA private-key passphrase from `passphrase-file-path`, handling
   the crash-recovery case where an interrupted rotation left a .new file.

   When a .new file is present the service uses it as the active passphrase
   and records :new-file-present? true so that a follow-on step can complete
   the rename after verifying the key decrypts successfully.

   Returns a map:
     :passphrase        - the active passphrase string (trailing newline stripped)
     :new-file-present? - true when the .new file was used
     :passphrase-file   - canonical passphrase file path
     :new-file-path     - .new passphrase file path

   Exposed for unit testing."
  [passphrase-file-path]
  (let [new-path (str passphrase-file-path ".new")]
    ;; The existence probe uses no-follow semantics, so a symlink named `.new` counts as present
    ;; whether or not its target exists.
    (if (Files/exists (ksf/str->path new-path) ksf/nofollow-links)
      (do
        (log/info (i18n/trs "Found passphrase .new file at {0}; using it to complete interrupted rotation."
                            new-path))
        {:passphrase        (str/trim (slurp new-path))
         :new-file-present? true
         :passphrase-file   passphrase-file-path
         :new-file-path     new-path})
      {:passphrase        (read-passphrase-file passphrase-file-path)
       :new-file-present? false
       :passphrase-file   passphrase-file-path
       :new-file-path     new-path})))

;; Keys absent from the config become nil-valued entries, apart from `:subprotocol`, which defaults
;; to "postgresql". `init` builds both the runtime pool spec and the migration polling spec from
;; this one map.
(defn- jdbc-spec
  "Extracts the JDBC connection keys from the HOCON database config map,
   applying the postgresql default for :subprotocol when omitted. Passes
   :migration-user and :migration-password through so that jdbc-util's
   spec->migration-db-spec can swap them in for schema migrations — schema
   migrations require DDL privileges that the runtime read/write role
   typically lacks."
  [db-config]
  {:subprotocol        (get db-config :subprotocol "postgresql")
   :subname            (:subname db-config)
   :user               (:user db-config)
   :password           (:password db-config)
   :migration-user     (:migration-user db-config)
   :migration-password (:migration-password db-config)})

;; The same `db-timeout-ms` is used as Hikari's connection timeout here and as the lock-acquisition
;; timeout throughout the service. The pool object is returned before `post-migration-fn` has run.
(defn- make-db-pool
  "Creates and returns a {:datasource <PoolLifetime>} map wrapping the
   underlying HikariDataSource. `post-migration-fn` is called with
   {:datasource <HikariDataSource>} (the raw inner datasource, not the
   PoolLifetime wrapper) once the database is reachable; the caller is
   responsible for any cross-service migration coordination. `registry`
   is passed to HikariCP for automatic pool metric registration;
   `server-id` qualifies the pool name so HikariCP-registered metrics land
   under the same `puppetlabs.<server-id>.` namespace that
   trapperkeeper-metrics' allowlist filter prepends to entries — without
   that prefix, every HikariCP metric would be silently dropped by
   filtered reporters."
  [db-config db-timeout-ms registry server-id post-migration-fn]
  ;; The configured `:pool-name`, `:connection-timeout` and `:metric-registry` override whatever
  ;; `spec->hikari-options` produced. `:maximum-pool-size` is added only when configured, so
  ;; Hikari's own default applies otherwise.
  (let [spec         (jdbc-spec db-config)
        max-pool-size (:maximum-pool-size db-config)
        pool-name    (metrics/host-metric-name server-id
                                               db-storage-metrics/default-pool-name)
        hikari-opts  (cond-> (-> (db-pool/spec->hikari-options spec)
                                 (assoc :pool-name pool-name
                                        :connection-timeout db-timeout-ms
                                        :metric-registry registry))
                        max-pool-size (assoc :maximum-pool-size max-pool-size))]
    {:datasource
     ;; The returned `PoolLifetime` is what `stop` later closes through `close_after_ready`.
     (db-pool/connection-pool-with-delayed-init
       (db-pool/options->hikari-config hikari-opts)
       post-migration-fn
       db-timeout-ms)}))

;; Every caller derefs `!passphrase` once into a local and passes that local, so the nil check and
;; the following encrypt or decrypt use the same value. A concurrent `stop` cannot slip a nil in
;; between them.
(defn- require-passphrase!
  "Throws `kind` when the service passphrase atom holds nil.
   Guards encrypt/decrypt operations against races with service stop.
   Use :decryption-error for read/sign paths, :encryption-error for write paths."
  [passphrase ski kind]
  (when (nil? passphrase)
    (sling/throw+
      {:kind kind
       :msg  (i18n/tru "Failed to process private key for entity {0}: service passphrase is unavailable."
                        ski)
       :ski  ski})))

;; A fresh `Signature` is made per call because JCA `Signature` objects are stateful and not safe
;; to share across threads. `algorithm` is a JCA name, and a key type that does not fit it makes
;; `initSign` throw `InvalidKeyException`.
(defn- sign-data
  "Signs `data` (a byte array) with `private-key` using `algorithm`.
   Returns the signature as a byte array."
  [private-key algorithm data]
  (let [^Signature sig (Signature/getInstance algorithm)]
    (.initSign sig private-key)
    (.update sig ^bytes data)
    (.sign sig)))

;; `ATOMIC_MOVE` throws `AtomicMoveNotSupportedException` where the file system cannot rename
;; atomically. The `.new` and `.bak` paths are the canonical path plus a suffix, so all three share
;; a directory and a file system.
(defn- atomic-move!
  "Renames `from` -> `to` atomically, replacing any existing target."
  [from to]
  (Files/move (ksf/str->path from)
              (ksf/str->path to)
              (into-array StandardCopyOption
                          [StandardCopyOption/ATOMIC_MOVE
                           StandardCopyOption/REPLACE_EXISTING])))

;; The PEM may hold several CRLs, and serials from all of them are unioned.
;; `getRevokedCertificates` returns null for a CRL with no entries, which `(or ... [])` turns into
;; an empty contribution.
(defn- published-full-crl-serials
  "Returns the Set of BigInteger serials currently materialised in the
   published full-CRL PEM. Used by both `pending-revoked-serials` and
   `pending-revocations-detail` as the published-side input of the
   set-diff that yields the writer's pending work \u2014 extracted into a
   single helper so the two service methods cannot drift on
   missing-CRL handling or PEM parsing.

   Returns the empty set when no CRL PEM exists (the DSS contract for
   `cert-revoked?`/`revoked-serials` on a freshly-initialised CA).
   Reads via the protocol-level `get-crl`, which has its own read-only
   transaction; callers do not need to thread a tx through."
  [storage]
  ;; Going through the protocol on `storage` means the read passes the CRL-name check and is
  ;; recorded by the get-crl timer.
  (let [crl-pem (ca-storage/get-crl storage "full")]
    (if crl-pem
      ;; The `StringReader` is closed in `finally`, so a PEM parse error still releases it before
      ;; propagating.
      (let [r (java.io.StringReader. ^String crl-pem)]
        (try
          (into #{}
                (comp (mapcat #(or (.getRevokedCertificates ^java.security.cert.X509CRL %) []))
                      (map #(.getSerialNumber ^java.security.cert.X509CRLEntry %)))
                (utils/pem->crls r))
          (finally
            (.close r))))
      #{})))

;; Unlike `decrypt-pkcs8-or-throw!`, this catches every `Exception`. Any failure, whatever its
;; cause, yields false and steers recovery toward the other passphrase.
(defn- can-decrypt-with?
  "Returns true if `pkcs8-pem` decrypts cleanly with `passphrase`. Used by
   rotation crash recovery to choose between the canonical and .new
   passphrase files. Returns false on any decryption failure (wrong
   passphrase, corrupt PEM)."
  [pkcs8-pem passphrase]
  (try
    (utils/pkcs8-pem-str->private-key pkcs8-pem passphrase)
    true
    (catch Exception _ false)))

;; Runs inside `post-migration-fn` after `!signer-ski` is set. In the completed branch, canonical
;; is moved to `.bak` before `.new` is moved to canonical. A crash between the two moves leaves
;; `.new` and no canonical file, so the next start loads `.new` again and this branch re-runs with
;; `canonical-exists?` false, skipping the first move.
(defn complete-rotation-recovery!
  "Called from post-migration-fn when load-passphrase returned
   :new-file-present? true. Probes the signer's PKCS#8 row with the .new
   passphrase. On a successful decrypt the in-DB rotation committed but the
   final rename did not complete; this function finishes the rename
   (canonical -> .bak, .new -> canonical) so the service remains in a
   consistent state across restarts. On a decrypt failure the rotation
   crashed before commit; the .new file is stale and must be removed.

   Returns a keyword indicating the action taken:
     :completed-rename  - rotation finished cleanly. `load-passphrase` had
                          already populated `!passphrase` from `.new`, which
                          is the same value this branch promotes onto the
                          canonical path, so no atom swap is needed
     :discarded-new     - .new was stale; deleted, canonical retained;
                          `!passphrase` reset to the canonical-file value
     :no-signer         - no signer entity exists yet, OR the signer entity
                          has no stored private key; nothing to verify, both
                          files are left in place for operator review"
  [{:keys [db db-timeout-ms !signer-ski !passphrase !cached-signer-key
           signer-key-rwlock passphrase-info]}]
  (let [{:keys [passphrase-file new-file-path]} passphrase-info
        bak-path                                (str passphrase-file ".bak")
        signer-ski                              @!signer-ski
        active-pass                             @!passphrase]
    (cond
      (nil? signer-ski)
      (do
        (log/warn (i18n/trs "Rotation .new file present but no signer entity exists; leaving recovery to a future restart."))
        :no-signer)

      :else
      ;; A read-only transaction on the datasource handed to `post-migration-fn`, not on the
      ;; `PoolLifetime` wrapper.
      (let [signer-pem (jdbc/db-transaction* db #(db-storage/get-private-key-pkcs8-pem % signer-ski) {:read-only? true})]
        (cond
          (nil? signer-pem)
          (do
            (log/warn (i18n/trs "Rotation .new file present but signer entity has no stored private key; leaving recovery to a future restart."))
            :no-signer)

          ;; `active-pass` came from the `.new` file, because `load-passphrase` only sets
          ;; `:new-file-present?` when it read that file.
          (can-decrypt-with? signer-pem active-pass)
          (let [canonical-exists? (Files/exists (ksf/str->path passphrase-file) ksf/nofollow-links)]
            (log/info (i18n/trs "Completing interrupted passphrase rotation: signer decrypts with .new passphrase; finishing rename."))
            (when canonical-exists?
              (atomic-move! passphrase-file bak-path))
            (atomic-move! new-file-path passphrase-file)
            :completed-rename)

          :else
          ;; Both the existence check and the canonical decrypt check happen before anything is
          ;; deleted. If recovery throws, both passphrase files stay as they were and the throw
          ;; fails the post-migration step.
          (let [canonical-exists? (Files/exists (ksf/str->path passphrase-file) ksf/nofollow-links)]
            (log/warn (i18n/trs "Rotation .new file present but signer does not decrypt with it; discarding .new and reverting to canonical passphrase."))
            (when-not canonical-exists?
              (sling/throw+
                {:kind ::rotation-recovery-failed
                 :msg  (i18n/trs "Cannot recover from interrupted passphrase rotation: canonical passphrase file at {0} is missing and the .new passphrase at {1} does not decrypt the signer key. Restore a working passphrase file and restart."
                                 passphrase-file new-file-path)}))
            (let [canonical-pass (read-passphrase-file passphrase-file)]
              (when-not (can-decrypt-with? signer-pem canonical-pass)
                (sling/throw+
                  {:kind ::rotation-recovery-failed
                   :msg  (i18n/trs "Cannot recover from interrupted passphrase rotation: neither the canonical nor the .new passphrase decrypts the signer key. Restore the correct passphrase file at {0} or {1} and restart."
                                   passphrase-file new-file-path)}))
              ;; The write lock keeps requests already in flight from decrypting with the stale
              ;; `.new` value while the file is deleted and the atom swapped back. `!key-cache` is
              ;; not passed into this function, so only the signer cache is reset here.
              (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
                (Files/deleteIfExists (ksf/str->path new-file-path))
                (reset! !passphrase canonical-pass)
                ;; The nil guard lets the function run with a call map that lacks
                ;; `:!cached-signer-key`.
                (when !cached-signer-key
                  (reset! !cached-signer-key nil))))
            :discarded-new))))))

;; Examples: "replica" becomes `:replica`; an absent key becomes `:none`; 42 stays 42 and is
;; rejected by `validate-replication-mode!`.
(defn- read-replication-mode
  "Reads [:global :replication-mode] from the TK config service and coerces
   HOCON string values to a keyword. Returns :none when the key is absent.
   Non-string, non-keyword values are passed through unchanged so that
   validate-replication-mode! can surface a structured ::invalid-replication-mode
   error rather than a ClassCastException from keyword coercion."
  [get-in-config-fn]
  (let [v (get-in-config-fn [:global :replication-mode] :none)]
    (if (string? v) (keyword v) v)))

;; Used as a predicate: calling the set returns the member or nil.
(def ^:private valid-replication-modes
  #{:replica :source :none})

(defn validate-replication-mode!
  "Throws ::invalid-replication-mode when mode is not one of :none, :replica,
   or :source. Returns nil on valid input. Called from DatabaseStorageService
   init so operator typos surface at startup with a clear error. Public so
   unit tests can call it directly without @#' indirection, following the
   same convention as validate-db-config!."
  [mode]
  ;; Any non-member returns nil from the set, including nil itself, numbers and unconverted values,
  ;; so all of them throw.
  (when-not (valid-replication-modes mode)
    (sling/throw+
      {:kind ::invalid-replication-mode
       :msg  (i18n/trs "[:global :replication-mode] must be one of 'none', 'replica', or 'source'; got: {0}"
                       mode)})))

(defn- reconcile-bigserial-sequences!
  "Reconciles the PostgreSQL sequences backing BIGSERIAL primary-key columns in
   the pe-ca schema. pglogical replicates row data but does NOT advance SEQUENCE
   objects; after an HA replica is promoted to primary those sequences are stale
   and will produce duplicate-key violations on the first INSERT.

   Only ca_signed_certificates.id and ca_migration_metadata.id are listed:
   these are the tables where DSS initiates INSERTs after HA promotion.
   Other schema tables (ca_entities, ca_crls, etc.) are written exclusively
   by CaMigrationService before DSS starts and are not subject to stale-
   sequence races post-promotion.

   Acquires an EXCLUSIVE TABLE LOCK on each table during reconciliation.
   Called only on HA-member startups (replication-mode != :none) via
   reconcile-on-ha-startup!."
  [db]
  ;; Each table is reconciled by its own call in a fixed order. A failure on the first table stops
  ;; the loop before the second.
  (doseq [[table column] [["ca_signed_certificates" "id"]
                          ["ca_migration_metadata"  "id"]]]
    (jdbc-util/reconcile-sequence-for-column! db table column)))

(defn- reconcile-on-ha-startup!
  "Guards and executes BIGSERIAL sequence reconciliation for HA deployments.
   Does nothing when replication-mode is :none (standalone primary). When
   replication-mode is not :none (i.e., :replica or :source), logs at INFO,
   calls reconcile-bigserial-sequences!, logs success at INFO, or on failure
   logs at ERROR and re-throws so that an operator sees the failure context
   in addition to the pool's generic migration-error message."
  [db replication-mode]
  ;; `:replica` and `:source` both reconcile. The mode was already validated in `init`, so no other
  ;; values reach here.
  (when (not= replication-mode :none)
    (log/info (i18n/trs "Reconciling CA BIGSERIAL sequences (replication-mode: {0})" replication-mode))
    (try
      (reconcile-bigserial-sequences! db)
      (log/info (i18n/trs "CA BIGSERIAL sequences reconciled successfully (replication-mode: {0})" replication-mode))
      ;; Catches `Throwable`, logs, and rethrows the same object. The post-migration step therefore
      ;; fails and `!migration-complete` stays false.
      (catch Throwable e
        (log/error e (i18n/trs "Failed to reconcile CA BIGSERIAL sequences on HA startup (replication-mode: {0}). Subsequent INSERTs into ca_signed_certificates or ca_migration_metadata may produce duplicate-key violations. Verify that the pe-ca schema migrations have been applied and that the sequences exist." replication-mode))
        (throw e)))))

;; `:CaMigrationProtocol` is listed without any functions, so it only makes Trapperkeeper
;; initialise that service before this one. The other dependencies provide config, metrics and
;; status registration used in `init`.
(tk/defservice database-storage-service
  ca-storage/CaStorageService
  [[:CaMigrationProtocol]
   [:StatusService register-status]
   [:MetricsService get-metrics-registry get-server-id update-registry-settings]
   [:PuppetServerConfigService get-config get-in-config]]
  ;; The order matters. Config and replication mode are validated first, and the passphrase is
  ;; loaded before the pool exists, so either failure aborts startup without opening connections.
  ;; Pool creation returns immediately while migrations and signer resolution finish in the
  ;; background. The context keys returned at the end are what every protocol method and `stop`
  ;; destructure.
  (init [this context]
        (log/info (i18n/trs "Initializing DatabaseStorageService"))
        (storage-metrics-common/assert-no-metric-prefix-override! get-in-config)
         (let [config                      (get-config)
               _                           (validate-db-config! config)
               replication-mode            (read-replication-mode get-in-config)
               _                           (validate-replication-mode! replication-mode)
               db-config                   (get-in config [:certificate-authority :database])
               passphrase-file             (get db-config :private-key-passphrase-file)
               _                           (when-not passphrase-file
                                             ;; A missing passphrase-file setting throws here,
                                             ;; before `load-passphrase` would fail on a nil path.
                                             (sling/throw+
                                               {:kind ::missing-passphrase-config
                                                :msg  (i18n/trs "certificate-authority.database.private-key-passphrase-file is required for DatabaseStorageService.")}))
               passphrase-info             (load-passphrase passphrase-file)
               db-timeout-ms               (get db-config :connection-timeout default-connection-timeout-ms)
               ;; Millisecond bound for await-migrations!.
               migration-wait-ms           (get db-config
                                                :migration-wait-timeout-ms
                                                default-migration-wait-timeout-ms)
               registry                    (get-metrics-registry :puppetserver)
               server-id                   (get-server-id)
               ;; Migration state is polled with the migration credentials.
               migration-db                (migration/spec->migration-db-spec (jdbc-spec db-config))
               !signer-ski                 (atom nil)
               !passphrase                 (atom (:passphrase passphrase-info))
               !cached-signer-key          (atom nil)
               !key-cache                  (atom {})
               !migration-complete         (atom false)
               ;; Set by post-migration-fn to the raw HikariCP datasource;
               ;; read by the metrics and status callbacks.
               !hikari-ds                  (atom nil)
               ;; Guards !passphrase, !cached-signer-key and !key-cache; see
               ;; the namespace docstring.
               signer-key-rwlock           (ReentrantReadWriteLock.)
               ;; Run by the pool once the database is reachable: waits for
               ;; migrations, resolves the signer SKI, finishes any interrupted
               ;; rotation and reconciles HA sequences.
               post-migration-fn
               ;; Step order is required. Migrations must finish before `resolve-signer-ski`
               ;; queries their tables. Rotation recovery needs `!signer-ski` already set, and
               ;; `!migration-complete` flips only after every step, including HA reconciliation,
               ;; succeeds. Any throw leaves status reporting not ready.
               (fn [db]
                 (await-migrations! migration-db migration-dir migration-wait-ms)
                 (log/info (i18n/trs "CA database migrations complete; resolving signer SKI."))
                 ;; `db` here is the `{:datasource ...}` map over the raw Hikari datasource, so
                 ;; this stores the inner datasource rather than the wrapper.
                 (reset! !hikari-ds (:datasource db))
                 (let [ski (db-storage/resolve-signer-ski db)]
                   (reset! !signer-ski ski)
                   (when ski
                     (log/debug (i18n/trs "Signer SKI resolved: {0}" ski))))
                 ;; Recovery runs only when `load-passphrase` actually read a `.new` file at init.
                 (when (:new-file-present? passphrase-info)
                   (complete-rotation-recovery!
                     {:db                 db
                      :db-timeout-ms      db-timeout-ms
                      :!signer-ski        !signer-ski
                      :!passphrase        !passphrase
                      :!cached-signer-key !cached-signer-key
                      :signer-key-rwlock  signer-key-rwlock
                      :passphrase-info    passphrase-info}))
                 ;; Runs before !migration-complete is set, so status reports
                 ;; not ready until reconciliation finishes.
                 (reconcile-on-ha-startup! db replication-mode)
                 (reset! !migration-complete true))
               db                          (make-db-pool db-config db-timeout-ms registry server-id
                                                         post-migration-fn)
               m                           (db-storage-metrics/init-metrics server-id registry
                                                                            !migration-complete
                                                                            !hikari-ds)]
           ;; Allow the DSS-specific metrics in the registry's default allowlist.
           (update-registry-settings :puppetserver
                                     {:default-metrics-allowed
                                      db-storage-metrics/default-metrics-allowed})
           ;; The status callback closes over the metrics map, the atoms and the pool, so it
           ;; reports live migration, pool and signer state at the requested level.
           (register-status
             "ca-storage"
             (status-core/get-artifact-version "puppetlabs" "puppetserver")
             db-storage-metrics/status-version
             (fn [level]
               (db-storage-metrics/v1-status m !migration-complete !hikari-ds
                                             !signer-ski db level)))
           (log/debug (i18n/trs "DatabaseStorageService pool created; waiting on CaMigrationService for schema migrations in background."))
           (assoc context
                  :db                 db
                  :db-timeout-ms      db-timeout-ms
                  :!signer-ski        !signer-ski
                  :!passphrase        !passphrase
                  :!cached-signer-key !cached-signer-key
                  :!key-cache         !key-cache
                  :signer-key-rwlock  signer-key-rwlock
                  :passphrase-info    passphrase-info
                  :metrics            m)))
  (start [this context] context)
  ;; Each context key is nil-checked, so stop tolerates a context that lacks some of them. The pool
  ;; is closed first, then the passphrase and both key caches are cleared.
  (stop [this context]
        (log/info (i18n/trs "Stopping DatabaseStorageService"))
        (let [{:keys [db db-timeout-ms !passphrase !cached-signer-key
                      !key-cache signer-key-rwlock]} context]
          (when-let [ds (get-in db [:datasource])]
            (try
              ;; Close failures are logged and swallowed so cache and passphrase clearing still
              ;; happen.
              (.close_after_ready ^PoolLifetime ds db-timeout-ms)
              (catch Exception e
                (log/error e (i18n/trs "Error closing DatabaseStorageService connection pool during shutdown")))))
          (when signer-key-rwlock
            (let [^Lock write-lock (.writeLock ^ReentrantReadWriteLock signer-key-rwlock)]
              ;; Clearing under the write lock waits out any reader mid-decrypt, so no decrypt
              ;; overlaps the reset.
              (if (.tryLock write-lock db-timeout-ms TimeUnit/MILLISECONDS)
                (try
                  (when !cached-signer-key
                    (reset! !cached-signer-key nil))
                  (when !key-cache
                    (reset! !key-cache {}))
                  (when !passphrase
                    (reset! !passphrase nil))
                  (finally
                    (.unlock write-lock)))
                ;; On timeout the atoms are cleared anyway. A reader holding the read lock may
                ;; still finish a decrypt with the passphrase it already captured into a local.
                (do
                  (log/warn (i18n/trs "Timed out acquiring signer key write lock during shutdown; clearing cache without lock."))
                  (when !passphrase
                    (reset! !passphrase nil))
                  (when !cached-signer-key
                    (reset! !cached-signer-key nil))
                  (when !key-cache
                    (reset! !key-cache {})))))))
        (log/info (i18n/trs "DatabaseStorageService stopped."))
        context)

  ;; CSR operations

  (store-csr!
    [this certname csr-pem]
    ;; Like every DB method here, this depends on `:db` placed in the context by `init`. The write
    ;; runs in its own transaction.
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/store-csr! % certname csr-pem))))

  (get-csr
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; A read-only transaction, returning whatever the storage layer found, or nil.
      (jdbc/db-transaction* db #(db-storage/get-csr % certname) {:read-only? true})))

  (delete-csr!
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/delete-csr! % certname))))

  (list-csrs
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; `doall` realises the lazy result inside the transaction, before its connection goes back
      ;; to the pool. Without it, a later walk of the sequence would read through a closed
      ;; connection.
      (jdbc/db-transaction* db #(doall (db-storage/list-csrs %)) {:read-only? true})))

  (store-pending-csr!
    [this certname csr-pem max-pending-csrs]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; Storing and enforcing `max-pending-csrs` happen inside one transaction, so the limit check
      ;; and the insert commit or roll back together.
      (jdbc/db-transaction* db
                            (fn [tx]
                              (db-storage/store-pending-csr! tx certname csr-pem max-pending-csrs)))))

  (count-pending-csrs
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/count-pending-csrs %) {:read-only? true})))

  ;; Returns nil without touching the database.
  (reconcile-pending-csr-count!
    [this] nil)

  ;; Certificate operations

  (get-certificate
    [this certname]
    ;; The Timer runs the `Callable` and returns its value. The timing context is stopped in a
    ;; `finally`, so calls that throw are timed too.
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  (fn [tx]
                                    ;; The literal certname "ca" returns the CA chain PEM instead
                                    ;; of a stored certificate row.
                                    (if (= "ca" certname)
                                      (db-storage/get-ca-chain-pem tx)
                                      (db-storage/get-certificate tx certname)))
                                  {:read-only? true})))]
      (.time ^com.codahale.metrics.Timer (:get-cert-timer metrics) timed-body)))

  (get-certificate-pem
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/get-certificate-pem % certname) {:read-only? true})))

  (get-certificate-by-serial
    [this serial]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/get-certificate-by-serial % serial) {:read-only? true})))

  (store-certificate!
    [this certname cert-pem serial authority-key-id]
    ;; The 4-arity and the 5-arity below share `:store-cert-timer`. The 5-arity also passes the
    ;; parsed `cert` object through to the storage layer.
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/store-certificate! % certname cert-pem serial authority-key-id))))]
      (.time ^com.codahale.metrics.Timer (:store-cert-timer metrics) timed-body)))

  (store-certificate!
    [this certname cert cert-pem serial authority-key-id]
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/store-certificate!
                                     % certname cert cert-pem serial authority-key-id))))]
      (.time ^com.codahale.metrics.Timer (:store-cert-timer metrics) timed-body)))

  (delete-certificate!
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/delete-certificate! % certname))))

  (list-certificates
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(doall (db-storage/list-certificates %)) {:read-only? true})))

  ;; A nil or empty `certnames` skips the database entirely. Both paths return nil.
  (delete-certificates!
    [this certnames]
    (when (seq certnames)
      (let [{:keys [db]} (tk-services/service-context this)]
        (jdbc/db-transaction* db #(db-storage/delete-certificates-batch! % certnames))))
    nil)

  (list-certificates-by-state
    [this state]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; `doall` forces the state-filtered list inside the read-only transaction.
      (jdbc/db-transaction* db #(doall (db-storage/list-certificates-by-state % state))
                            {:read-only? true})))

  (certificate-exists?
    [this certname]
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/certificate-exists? % certname)
                                  {:read-only? true})))]
      (.time ^com.codahale.metrics.Timer (:cert-exists-timer metrics) timed-body)))

  (find-valid-serial-numbers
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(doall (db-storage/find-valid-serial-numbers % certname))
                            {:read-only? true})))

  (replace-infra-nodes!
    [this certnames]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; Replacement runs in one transaction, so readers of the infra list see either the old set
      ;; or the new one.
      (jdbc/db-transaction* db
                            (fn [tx]
                              (db-storage/replace-infra-nodes! tx certnames)))))

  (add-infra-node!
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db
                            (fn [tx]
                              (db-storage/upsert-infra-node! tx certname)))))

  (remove-infra-node!
    [this certname]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db
                            (fn [tx]
                              (db-storage/remove-infra-node! tx certname)))))

  (list-infra-nodes
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(doall (db-storage/get-all-infra-certnames %))
                            {:read-only? true})))

  (get-expired-serials
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(doall (db-storage/get-expired-serials %))
                            {:read-only? true})))

  ;; CRL operations

  (get-crl
    [this crl-name]
    ;; The name is checked before the context is read, so an unknown name never reaches the
    ;; database or the timer.
    (when-not (contains? #{"full" "infra"} crl-name)
      (sling/throw+ {:kind :unknown-crl-name
                     :msg  (i18n/tru "Unknown CRL name: {0}" crl-name)}))
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/get-crl % crl-name)
                                  {:read-only? true})))]
      (.time ^com.codahale.metrics.Timer (:get-crl-timer metrics) timed-body)))

  (get-crl-with-metadata
    [this crl-name]
    (when-not (contains? #{"full" "infra"} crl-name)
      (sling/throw+ {:kind :unknown-crl-name
                     :msg  (i18n/tru "Unknown CRL name: {0}" crl-name)}))
    ;; This read uses its own `:get-crl-with-metadata-timer`, separate from plain `get-crl`.
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/get-crl-with-metadata % crl-name)
                                  {:read-only? true})))
          result (.time ^com.codahale.metrics.Timer (:get-crl-with-metadata-timer metrics) timed-body)]
      ;; Found and missing counters are maps keyed by CRL name. The name check above keeps `get`
      ;; from returning nil here. A result without `:pem`, including a nil result, counts as
      ;; missing.
      (when-not (:pem result)
        (.inc (get (:crl-missing metrics) crl-name)))
      (when (:pem result)
        (.inc (get (:crl-found metrics) crl-name)))
      result))

  (store-crl!
    [this subject-key-id scope crl-pem]
    ;; Accepted scopes include "common", which `get-crl` does not accept as a name.
    (when-not (contains? #{"full" "infra" "common"} scope)
      (sling/throw+ {:kind :unknown-crl-scope
                     :msg  (i18n/tru "Unknown CRL scope: {0}" scope)}))
    ;; `str/blank?` also rejects whitespace-only PEM text.
    (when (or (nil? crl-pem) (str/blank? crl-pem))
      (sling/throw+ {:kind :invalid-crl-pem
                     :msg  (i18n/tru "CRL PEM must not be nil or blank")}))
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/store-crl! % subject-key-id scope crl-pem))))

  (cert-revoked?
    [this crl-name cert]
    (when-not (contains? #{"full" "infra"} crl-name)
      (sling/throw+ {:kind :unknown-crl-name
                     :msg  (i18n/tru "Unknown CRL name: {0}" crl-name)}))
    ;; Revocation is looked up by the certificate's `BigInteger` serial alone, within the chosen
    ;; CRL's scope.
    (let [{:keys [db metrics]} (tk-services/service-context this)
          serial                (.getSerialNumber ^java.security.cert.X509Certificate cert)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/cert-serial-revoked? % crl-name serial)
                                  {:read-only? true})))]
      (.time ^com.codahale.metrics.Timer (:cert-revoked-timer metrics) timed-body)))

  (revoked-serials
    [this crl-name]
    (when-not (contains? #{"full" "infra"} crl-name)
      (sling/throw+ {:kind :unknown-crl-name
                     :msg  (i18n/tru "Unknown CRL name: {0}" crl-name)}))
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(set (db-storage/revoked-serials % crl-name))
                                  {:read-only? true})))]
      (.time ^com.codahale.metrics.Timer (:revoked-serials-timer metrics) timed-body)))

  ;; Two separate reads, not one snapshot. Example: the DB holds revoked serials #{1 2 3} and the
  ;; published CRL holds #{1 2}, giving #{3}. The difference relies on the DB serials being equal
  ;; by value to the `BigInteger`s parsed from the CRL.
  (pending-revoked-serials
    [this]
    (let [{:keys [db]} (tk-services/service-context this)
          all-revoked (jdbc/db-transaction*
                        db
                        #(set (db-storage/revoked-serials % "full"))
                        {:read-only? true})
          published   (published-full-crl-serials this)]
      (set/difference all-revoked published)))

  ;; Revocation rows whose serials are not yet in the published full CRL.

  (pending-revocations-detail
    [this]
    ;; Published serials are read before the transaction opens. Each row's `:serial` is tested
    ;; against that set, and only unpublished rows are kept in a vector.
    (let [{:keys [db]} (tk-services/service-context this)
          published    (published-full-crl-serials this)]
      (jdbc/db-transaction* db
                            (fn [tx]
                              (into []
                                    (remove #(contains? published (:serial %)))
                                    (db-storage/revocations-detail tx)))
                            {:read-only? true})))

  (record-pending-revocations!
    [this revocations]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; All revocations in the batch are recorded in one transaction.
      (jdbc/db-transaction* db #(db-storage/record-pending-revocations! % revocations))))

  ;; No-op for this backend.

  (mark-pending-revocations-published!
    [this _serials]
    nil)

  ;; Always returns false, whatever the serial.
  (serial-pending-revoked?
    [this _serial]
    false)

  ;; `update-fn` runs inside the write transaction, so if it throws, the CRL row is rolled back
  ;; unchanged.
  (update-crl!
    [this subject-key-id scope update-fn]
    (when-not (contains? #{"full" "infra" "common"} scope)
      (sling/throw+
        {:kind :unknown-crl-scope
         :msg  (i18n/tru "Unknown CRL scope: {0}" scope)}))
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       (call [] (jdbc/db-transaction*
                                  db
                                  #(db-storage/update-crl!
                                     % subject-key-id scope update-fn))))]
      (.time ^com.codahale.metrics.Timer (:update-crl-timer metrics) timed-body)))

  ;; The opts map is ignored by this backend.

  (update-crl!
    [this subject-key-id scope update-fn _opts]
    ;; Delegates through the protocol rather than a direct call, so the 4-arity's scope check and
    ;; `:update-crl-timer` apply.
    (ca-storage/update-crl! this subject-key-id scope update-fn))

  (backend-type [this] :database)

  ;; CA entity operations

  (get-public-key
    [this ski]
    ;; A cache hit returns without the lock or the database. A miss that finds no PEM returns nil
    ;; and caches nothing, so every later lookup for that SKI queries again. Concurrent misses may
    ;; each populate the cache; the last `swap!` wins with an equal key.
    (let [{:keys [db db-timeout-ms !key-cache signer-key-rwlock]} (tk-services/service-context this)]
      (or (get-in @!key-cache [ski :public-key])
          (with-signer-key-read-lock signer-key-rwlock db-timeout-ms
            (let [pub-pem (jdbc/db-transaction* db #(db-storage/get-public-key-pem % ski)
                                                {:read-only? true})]
              (when pub-pem
                (let [pub (utils/pem-str->public-key pub-pem)]
                  ;; `assoc-in` under the SKI fills only `:public-key`, leaving any cached
                  ;; `:private-key` for the same SKI in place.
                  (swap! !key-cache assoc-in [ski :public-key] pub)
                  pub)))))))

  (get-private-key
    [this ski]
    (let [{:keys [db db-timeout-ms !passphrase !key-cache signer-key-rwlock]} (tk-services/service-context this)]
      ;; A missing private key returns nil rather than throwing. The `:decryption-error` path is
      ;; taken only when a PEM exists but fails to decrypt.
      (or (get-in @!key-cache [ski :private-key])
          (with-signer-key-read-lock signer-key-rwlock db-timeout-ms
            (let [passphrase (deref !passphrase)]
              (require-passphrase! passphrase ski :decryption-error)
              (let [pkcs8-pem (jdbc/db-transaction* db #(db-storage/get-private-key-pkcs8-pem % ski)
                                                    {:read-only? true})]
                (when pkcs8-pem
                  (let [pk (decrypt-pkcs8-or-throw!
                             pkcs8-pem passphrase
                             {:kind :decryption-error
                              :msg  (i18n/tru "Failed to decrypt private key for entity {0}: check that the passphrase file is correct." ski)
                              :ski  ski})]
                    ;; Written while the read lock is held. Writers evict under the write lock, so
                    ;; this populate cannot land between a writer's commit and its eviction.
                    (swap! !key-cache assoc-in [ski :private-key] pk)
                    pk))))))))

  (store-ca-entity!
    [this ski cert-pem public-key-pem]
    (let [{:keys [db db-timeout-ms !signer-ski !cached-signer-key !key-cache signer-key-rwlock]} (tk-services/service-context this)]
      ;; The commit and the cache eviction sit in one write-lock section, so no read-lock cache
      ;; miss can run between them.
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (jdbc/db-transaction*
          db
          #(db-storage/store-ca-entity! % ski cert-pem public-key-pem))
        ;; Evict any stale cache entry and reset the signer key cache so the
        ;; next sign-with-ca-key call re-decrypts from the newly-stored row.
        (swap! !key-cache dissoc ski)
        ;; `!signer-ski` is dereferenced inside the lock. Only the signer's cached key is cleared,
        ;; and only when this SKI is the signer.
        (when (= ski @!signer-ski)
          (reset! !cached-signer-key nil)))
      nil))

  (store-ca-entity!
    [this ski cert-pem public-key-pem private-key-pem issuer-key-id]
    (let [{:keys [db db-timeout-ms !signer-ski !passphrase !cached-signer-key !key-cache signer-key-rwlock]} (tk-services/service-context this)]
      ;; The passphrase is read, checked and used for encryption under the write lock, so a
      ;; rotation cannot swap it between encrypting and storing. The incoming PEM is parsed and
      ;; then re-encrypted as PKCS#8 before it is written.
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (let [passphrase (deref !passphrase)]
          (require-passphrase! passphrase ski :encryption-error)
          (let [private-key (utils/pem-str->private-key private-key-pem)
                pkcs8-pem  (utils/private-key->pkcs8-pem-str private-key passphrase)]
            (jdbc/db-transaction*
              db
              #(db-storage/store-ca-entity! % ski cert-pem public-key-pem pkcs8-pem issuer-key-id))))
        ;; Evict any stale cache entry and reset the signer key cache so the
        ;; next sign-with-ca-key call re-decrypts from the newly-stored row.
        (swap! !key-cache dissoc ski)
        (when (= ski @!signer-ski)
          (reset! !cached-signer-key nil)))
      nil))

  (get-ca-chain
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; A throw inside the transaction function aborts the read-only transaction and propagates
      ;; `:ca-not-initialized` to the caller.
      (jdbc/db-transaction*
        db
        #(let [result (db-storage/get-ca-chain %)]
           (when-not result
             (sling/throw+
               {:kind :ca-not-initialized
                :msg  (i18n/tru "Cannot get CA chain: CA has not been initialized")}))
           result)
        {:read-only? true})))

  (get-ca-chain
    [this ski]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; Unlike the 0-arity, a missing chain for this SKI is returned as-is rather than thrown.
      (jdbc/db-transaction*
        db
        #(db-storage/get-ca-chain % ski)
        {:read-only? true})))

  (resolve-alias
    [this alias]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/resolve-alias % alias)
        {:read-only? true})))

  (key-present?
    [this ski]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/key-present? % ski)
        {:read-only? true})))

  (get-infra-serials
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(doall (db-storage/get-infra-serials %))
        {:read-only? true})))

  (get-serial-number
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/get-serial-number %)
        {:read-only? true})))

  (claim-new-serial-number!
    [this]
    (let [{:keys [db metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body (proxy [java.util.concurrent.Callable] []
                       ;; The serial is claimed inside a transaction, and the claim is timed by
                       ;; `:claim-timer`.
                       (call [] (jdbc/db-transaction*
                                  db
                                  (fn [tx] (db-storage/claim-new-serial-number! tx)))))]
      (.time ^com.codahale.metrics.Timer (:claim-timer metrics) timed-body)))

  (fast-forward-serial!
    [this margin]
    ;; Examples: `(biginteger 100)` passes; `(biginteger 0)` has signum 0 and throws; a Long 100
    ;; fails the instance check and throws.
    (when-not (and (instance? java.math.BigInteger margin)
                   (pos? (.signum ^java.math.BigInteger margin)))
      (sling/throw+
        {:kind :invalid-margin
         :msg  (i18n/tru "fast-forward margin must be a positive BigInteger; got {0}" (pr-str margin))}))
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/advance-serial-by-margin! % margin))))

  (ca-init-state
    [this enable-infra-crl]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/ca-init-state % enable-infra-crl)
        {:read-only? true})))

  ;; The alias commits first, then the signer SKI is re-resolved from the pool. The signer cache is
  ;; cleared last, under the write lock. `!signer-ski` itself is reset before the lock is taken.
  (set-entity-alias!
    [this ski alias]
    (let [{:keys [db db-timeout-ms !signer-ski !cached-signer-key signer-key-rwlock]} (tk-services/service-context this)]
      (jdbc/db-transaction* db #(db-storage/set-entity-alias! % ski alias))
      ;; Re-probe the DB so the signer cache reflects any alias change
      (reset! !signer-ski (db-storage/resolve-signer-ski db))
      ;; Aliasing may designate a different signer: a subsequent 2-arg
      ;; sign populate would otherwise sign with the previously cached
      ;; signer key.
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (reset! !cached-signer-key nil))
      nil))

  (delete-ca-entity!
    [this ski]
    ;; `was-signer` is computed before the lock and before the delete, from the SKI that was the
    ;; signer at call time.
    (let [{:keys [db db-timeout-ms !signer-ski !cached-signer-key !key-cache signer-key-rwlock]} (tk-services/service-context this)
          was-signer (= ski @!signer-ski)]
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (try
          ;; `db-transaction*` rolls back before the `SQLException` reaches the handler. Other SQL
          ;; states are rethrown unchanged; only the foreign-key state is converted to a structured
          ;; error.
          (jdbc/db-transaction* db #(db-storage/delete-ca-entity! % ski))
          ;; SQLSTATE 23503 is a foreign-key violation.
          (catch java.sql.SQLException e
            (when-not (= "23503" (.getSQLState e))
              (throw e))
            (sling/throw+
              {:kind :referential-integrity-violation
               :msg (i18n/tru "Cannot delete CA entity ''{0}'': it is still referenced as an issuer by another entity or has active signed certificates." ski)})))
        ;; Evict any cache entry so no stale value survives a delete-and-re-add cycle.
        (swap! !key-cache dissoc ski)
        ;; `compare-and-set!` clears `!signer-ski` only if it still equals the deleted SKI, so a
        ;; signer re-resolved to a different SKI meanwhile is left alone.
        (when was-signer
          (reset! !cached-signer-key nil)
          (compare-and-set! !signer-ski ski nil)))
      nil))

  (get-autosign-rules
    [this]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db
                            #(doall (db-storage/get-all-autosign-rules-sorted %))
                            {:read-only? true})))

  (add-autosign-rule!
    [this rule]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db
                            #(db-storage/add-autosign-rule! % rule))))

  (replace-autosign-rules!
    [this rules]
    (let [{:keys [db]} (tk-services/service-context this)]
      ;; `distinct` drops duplicate rules while keeping first-occurrence order, and `vec` hands the
      ;; bulk replace a vector.
      (jdbc/db-transaction*
        db
        #(db-storage/replace-autosign-rules-bulk! % (vec (distinct rules))))))

  (remove-autosign-rule!
    [this rule]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction* db
                            #(db-storage/remove-autosign-rule! % rule))))

  (find-valid-serial-numbers-batch
    [this certnames]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/find-valid-serial-numbers-batch % certnames)
        {:read-only? true})))

  (mark-revoked!
    [this certname serial]
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/db-transaction*
        db
        #(db-storage/mark-revoked! % certname serial))))

  ;; Double-checked populate. Suppose two threads both miss. The first takes the write lock,
  ;; decrypts, and stores the key. The second then acquires the lock, sees a non-nil key, and skips
  ;; decryption. Both go on to sign with the same cached key.
  (sign-with-ca-key
    [this data algorithm]
    (let [{:keys [db db-timeout-ms !signer-ski !passphrase !cached-signer-key signer-key-rwlock metrics]} (tk-services/service-context this)
          ^java.util.concurrent.Callable
          timed-body
          (proxy [java.util.concurrent.Callable] []
            (call []
              ;; Cache-miss path: decrypt + populate under the write lock
              ;; with a re-check, so a concurrent miss does not duplicate
              ;; work after the first populate completes.
              (when (nil? @!cached-signer-key)
                (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
                  (when (nil? @!cached-signer-key)
                    ;; The signer SKI, the PEM and the passphrase are all read under the write
                    ;; lock, so the decrypt sees one consistent state. Each missing piece throws
                    ;; before any later step runs.
                    (let [signer-ski (deref !signer-ski)]
                      (when (nil? signer-ski)
                        (sling/throw+
                          {:kind :no-private-key
                           :msg (i18n/tru "Cannot sign: no signer entity has been registered")}))
                      (let [pkcs8-pem (jdbc/db-transaction* db #(db-storage/get-private-key-pkcs8-pem % signer-ski)
                                                            {:read-only? true})]
                        (when (nil? pkcs8-pem)
                          (sling/throw+
                            {:kind :no-private-key
                             :msg (i18n/tru "Cannot sign: signer entity has no private key")}))
                        (let [passphrase (deref !passphrase)]
                          (require-passphrase! passphrase signer-ski :decryption-error)
                          (let [key (decrypt-pkcs8-or-throw!
                                      pkcs8-pem passphrase
                                      {:kind :decryption-error
                                       :msg  (i18n/tru "Failed to decrypt signer private key: check that the passphrase file is correct.")})]
                            (reset! !cached-signer-key key))))))))
              ;; A nil value here means a writer cleared the cache after
              ;; the populate.
              (let [cached-key @!cached-signer-key]
                (when (nil? cached-key)
                  (sling/throw+
                    {:kind :no-private-key
                     :msg (i18n/tru "Cannot sign: signer private key is unavailable")}))
                (sign-data cached-key algorithm data))))]
      (.time ^com.codahale.metrics.Timer (:sign-timer metrics) timed-body)))
  (sign-with-ca-key
    [this data algorithm subject-key-id]
    ;; Example: when both `subject-key-id` and `!signer-ski` are nil, `(= nil nil)` routes to the
    ;; 2-arity. That path then throws the "no signer entity" error instead of looking up a nil SKI.
    (let [{:keys [!signer-ski]} (tk-services/service-context this)]
      (if (= subject-key-id @!signer-ski)
        ;; Delegate to the 2-arg arity so the sign-timer covers this path too.
        (ca-storage/sign-with-ca-key this data algorithm)
        ;; Non-signer keys go through `get-private-key`, so they use `!key-cache` and its read-lock
        ;; miss path. A nil result becomes a structured `:no-private-key` error.
        (let [key (ca-storage/get-private-key this subject-key-id)]
          (when (nil? key)
            (sling/throw+
              {:kind :no-private-key
               :msg (i18n/tru "Cannot sign: entity {0} has no private key" subject-key-id)}))
          (sign-data key algorithm data)))))

  (import-private-key!
    [this ski private-key-pem]
    (let [{:keys [db db-timeout-ms !signer-ski !passphrase !cached-signer-key !key-cache signer-key-rwlock]} (tk-services/service-context this)]
      ;; Encrypts under the passphrase in force while the write lock is held, then evicts both
      ;; caches inside the same section. The cache cannot repopulate from the row being replaced.
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (let [passphrase (deref !passphrase)]
          (require-passphrase! passphrase ski :encryption-error)
          (let [private-key (utils/pem-str->private-key private-key-pem)
                pkcs8-pem  (utils/private-key->pkcs8-pem-str private-key passphrase)]
            (jdbc/db-transaction*
              db
              #(db-storage/import-private-key! % ski pkcs8-pem))))
        ;; Evict any stale cache entry and reset the signer key cache so the
        ;; next sign-with-ca-key call re-decrypts from the newly-stored row.
        (swap! !key-cache dissoc ski)
        (when (= ski @!signer-ski)
          (reset! !cached-signer-key nil)))
      nil))

  (delete-private-key!
    [this ski]
    (let [{:keys [db db-timeout-ms !signer-ski !cached-signer-key !key-cache signer-key-rwlock]} (tk-services/service-context this)]
      ;; The delete and the cache eviction share one write-lock section. If the delete throws, the
      ;; eviction never runs.
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (jdbc/db-transaction* db #(db-storage/delete-private-key! % ski))
        ;; Evict any stale cache entry and reset the signer key cache so no
        ;; previously-decrypted key material is used after the delete.
        (swap! !key-cache dissoc ski)
        (when (= ski @!signer-ski)
          (reset! !cached-signer-key nil)))
      nil))

  (invalidate-caches!
    [this]
    (let [{:keys [!signer-ski !cached-signer-key signer-key-rwlock db-timeout-ms]} (tk-services/service-context this)]
      ;; Clears the signer SKI as well as its cached key. Until something re-resolves the SKI, the
      ;; 2-arity sign throws "no signer entity". `!key-cache` is left intact.
      (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
        (reset! !signer-ski nil)
        (reset! !cached-signer-key nil))
      nil))

  (rotate-private-key-passphrase!
    [this new-passphrase]
    ;; The input is validated before any lock or file work. `new-pass` is trimmed, matching the
    ;; trim applied when passphrase files are read back.
    (when (or (nil? new-passphrase)
              (not (string? new-passphrase))
              (str/blank? new-passphrase))
      (sling/throw+
        {:kind ::invalid-passphrase
         :msg (i18n/tru "rotate-private-key-passphrase! requires a non-blank string")}))
    (let [{:keys [db db-timeout-ms !passphrase !cached-signer-key !key-cache
                  signer-key-rwlock passphrase-info]} (tk-services/service-context this)
          {:keys [passphrase-file new-file-path]} passphrase-info
          bak-path (str passphrase-file ".bak")
          new-pass (str/trim new-passphrase)
          !committed? (atom false)
          !new-written? (atom false)]
      (try
        ;; The whole rotation runs under the write lock, so every decrypt reader and cache populate
        ;; waits until the new passphrase and empty caches are in place.
        (with-signer-key-write-lock signer-key-rwlock db-timeout-ms
          ;; Write .new file before the DB so a crash after DB commit but
          ;; before the atomic rename leaves a .new file on disk and the
          ;; startup probe in complete-rotation-recovery! converges.
          (migration-core/write-passphrase! new-file-path new-pass)
          (reset! !new-written? true)

          ;; The nil check on the current passphrase comes after the `.new` file is written, so
          ;; this failure leaves `.new` for the `catch` to delete.
          (let [old-pass @!passphrase
                _ (when (nil? old-pass)
                    (sling/throw+
                      {:kind ::missing-current-passphrase
                       :msg (i18n/tru "Cannot rotate: current passphrase is unavailable.")}))
                keys-rotated
                ;; All rows are locked for update and re-encrypted in one transaction. If any row
                ;; fails to decrypt with `old-pass`, the transaction rolls back and no key is
                ;; re-encrypted. `keys-rotated` is the row count, and 0 when no entity holds a key.
                (jdbc/db-transaction*
                 db
                 (fn [tx]
                   (let [rows (db-storage/get-entities-with-keys-for-update tx)]
                     (doseq [{:keys [subject_key_id private_key_pkcs8_pem]} rows]
                       (let [pk (utils/pkcs8-pem-str->private-key
                                       private_key_pkcs8_pem old-pass)
                             new-pem (utils/private-key->pkcs8-pem-str
                                      pk new-pass)]
                         (db-storage/import-private-key! tx subject_key_id new-pem)))
                     (count rows))))]
            ;; Set right after commit. Any failure from here on, such as a failed rename, leaves
            ;; `.new` on disk for startup recovery to resolve.
            (reset! !committed? true)
            ;; The keys in the DB are now under the new passphrase, so it goes into use before the
            ;; renames, which may still fail.
            (reset! !passphrase new-pass)
            (reset! !cached-signer-key nil)
            ;; The whole key cache is emptied. The key objects would still be valid, but clearing
            ;; makes the next reads re-decrypt under the new passphrase.
            (reset! !key-cache {})
            ;; Move active passphrase to .bak, promote .new to active.
            (atomic-move! passphrase-file bak-path)
            (atomic-move! new-file-path passphrase-file)
            (log/info (i18n/trs "CA passphrase rotated; {0} private key(s) re-encrypted."
                                keys-rotated))
            {:keys-rotated keys-rotated
             :passphrase-file passphrase-file
             :backup-file bak-path}))
        ;; Also catches a lock timeout. In that case `!new-written?` is still false and no file is
        ;; touched. The original `Throwable` is always rethrown, even if cleanup fails.
        (catch Throwable t
          ;; Clean up .new file if the rotation failed and hasn't committed.
          ;; After !committed? is true, the startup probe will resolve
          ;; the .new file on next restart, so leave it in place.
          (when (and @!new-written? (not @!committed?))
            (try
              (Files/deleteIfExists (ksf/str->path new-file-path))
              (catch Exception e
                (log/warn e (i18n/trs "Failed to remove .new passphrase file after rotation error at {0}" new-file-path)))))
          (throw t)))))

  ;; CRL writer coordination

  ;; Runs f while holding the CRL writer advisory lock on a single
  ;; connection; returns :crl-writer-lock-busy when the lock is held
  ;; elsewhere.

  (try-with-crl-writer-lock
    [this f]
    ;; PostgreSQL session advisory locks belong to a connection, so acquire and release must use
    ;; the same `conn`. `f` is called with no arguments, and any database work it does goes through
    ;; other pool connections. Its return value is passed through.
    (let [{:keys [db]} (tk-services/service-context this)]
      (jdbc/with-db-connection [conn db]
        (if (db-storage/try-acquire-crl-writer-advisory-lock! conn)
          (try
            (f)
            (finally
              (db-storage/release-crl-writer-advisory-lock! conn)))
          :crl-writer-lock-busy)))))
