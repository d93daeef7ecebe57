;; Runs the CA schema migrations during the service's init phase, so they finish before init
;; returns the context and before start. The database spec is built from the
;; certificate-authority.database config section. Services that depend on CaMigrationProtocol are
;; therefore ordered after this one by the service framework.
(ns puppetlabs.services.ca.ca-migration-service
  "Applies the CA database schema migrations in `init`, with the migration
   credentials from certificate-authority.database."
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.jdbc-util.migration :as migration]
            [puppetlabs.services.protocols.ca-migration :as ca-migration]
            [puppetlabs.trapperkeeper.core :as tk]))

(def migration-dir "migrations/ca")

(defn migration-db-spec
  "The migration java.jdbc spec for the certificate-authority.database config map."
  [db-config]
  (migration/spec->migration-db-spec
    ;; The subprotocol defaults to postgresql, and a :subprotocol in the config overrides it
    ;; because merge lets later maps win. Every other config key is dropped before the migration
    ;; spec is built.
    (merge {:subprotocol "postgresql"}
           (select-keys db-config [:subprotocol :subname :user :password
                                   :migration-user :migration-password]))))

(tk/defservice ca-migration-service
  ca-migration/CaMigrationProtocol
  [[:PuppetServerConfigService get-in-config]]
  (init [this context]
    (let [db (migration-db-spec (get-in-config [:certificate-authority :database]))]
      (log/info (i18n/trs "Applying CA database migrations from {0}." migration-dir))
      ;; This runs inside init, so any exception it throws ends init before the context is
      ;; returned.
      (migration/migrate! db migration-dir)
      (log/info (i18n/trs "CA database migrations applied."))
      context)))
