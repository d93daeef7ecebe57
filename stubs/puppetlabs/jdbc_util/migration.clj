;; Stand-in for the maker's jdbc-util library (migration namespace): applies the
;; plain-SQL *.up.sql files of a classpath directory in name order, recording
;; each in schema_migrations.
(ns puppetlabs.jdbc-util.migration
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str])
  (:import (java.io File)
           (java.net JarURLConnection)))

(defn spec->migration-db-spec
  "The spec with :migration-user/:migration-password (when set) as the
   credentials, and those keys removed."
  [{:keys [migration-user migration-password] :as spec}]
  (cond-> (dissoc spec :migration-user :migration-password)
    migration-user (assoc :user migration-user)
    migration-password (assoc :password migration-password)))

(defn- migration-names
  "Sorted file names of the *.up.sql files in classpath directory dir."
  [dir]
  (let [url (io/resource dir)
        names (case (some-> url .getProtocol)
                nil []
                "file" (map #(.getName ^File %) (.listFiles (io/file url)))
                "jar" (let [conn ^JarURLConnection (.openConnection url)
                            prefix (str (.getEntryName conn) "/")]
                        (for [e (enumeration-seq (.entries (.getJarFile conn)))
                              :let [n (.getName ^java.util.jar.JarEntry e)]
                              :when (and (str/starts-with? n prefix)
                                         (not (str/includes? (subs n (count prefix)) "/")))]
                          (subs n (count prefix)))))]
    (sort (filter #(str/ends-with? % ".up.sql") names))))

(defn- applied-ids
  [db]
  (if (:exists (first (jdbc/query db ["SELECT to_regclass('schema_migrations') IS NOT NULL AS exists"])))
    (set (jdbc/query db ["SELECT id FROM schema_migrations"] {:row-fn :id}))
    #{}))

(defn uncompleted-migrations
  "Names of the migrations in dir not yet applied to db."
  [db dir]
  (let [done (applied-ids db)]
    (remove done (migration-names dir))))

(defn migrate!
  "Applies dir's uncompleted migrations in name order, each in its own transaction."
  [db dir]
  (jdbc/execute! db ["CREATE TABLE IF NOT EXISTS schema_migrations (id TEXT PRIMARY KEY, applied TIMESTAMPTZ NOT NULL DEFAULT now())"])
  (doseq [id (uncompleted-migrations db dir)]
    (jdbc/with-db-transaction [tx db]
      (with-open [stmt (.createStatement (jdbc/db-connection tx))]
        (.execute stmt (slurp (io/resource (str dir "/" id)))))
      (jdbc/execute! tx ["INSERT INTO schema_migrations (id) VALUES (?)" id]))))
