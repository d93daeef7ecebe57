;; Stand-in for the maker's jdbc-util library (core namespace): resets a
;; BIGSERIAL column's sequence to the column's current maximum.
(ns puppetlabs.jdbc-util.core
  (:require [clojure.java.jdbc :as jdbc]))

(defn reconcile-sequence-for-column!
  "Sets table.column's sequence to max(column) under an EXCLUSIVE lock on the
   table. Identifiers are checked against the catalog and quoted by PostgreSQL
   (to_regclass, quote_ident), never spliced in from the caller."
  [db table column]
  (jdbc/with-db-transaction [tx db]
    (let [[{:keys [rel col]}] (jdbc/query tx ["SELECT to_regclass(quote_ident(?))::text AS rel, quote_ident(a.attname) AS col
                                               FROM pg_attribute a
                                               WHERE a.attrelid = to_regclass(quote_ident(?)) AND a.attname = ? AND NOT a.attisdropped"
                                              table table column])]
      (when-not (and rel col)
        (throw (IllegalArgumentException. (str "No column " table "." column))))
      (jdbc/execute! tx [(str "LOCK TABLE " rel " IN EXCLUSIVE MODE")])
      (jdbc/query tx [(str "SELECT setval(pg_get_serial_sequence(?, ?), coalesce(max(" col "), 1), max(" col ") IS NOT NULL) FROM " rel)
                      table column]))))
