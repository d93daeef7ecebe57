;; Stand-in for the maker's jdbc-util library (pool namespace): builds a HikariCP
;; pool from a java.jdbc spec and runs a callback once the database is reachable.
(ns puppetlabs.jdbc-util.pool
  (:require [clojure.tools.logging :as log])
  (:import (com.zaxxer.hikari HikariConfig HikariDataSource)
           (java.util.concurrent TimeUnit)))

(defn spec->hikari-options
  [{:keys [subprotocol subname user password]}]
  {:jdbc-url (str "jdbc:" (or subprotocol "postgresql") ":" subname)
   :username user
   :password password})

(defn options->hikari-config
  ^HikariConfig [{:keys [pool-name connection-timeout metric-registry maximum-pool-size
                         jdbc-url username password]}]
  (let [config (HikariConfig.)]
    (.setJdbcUrl config jdbc-url)
    (when username (.setUsername config username))
    (when password (.setPassword config password))
    (when pool-name (.setPoolName config pool-name))
    (when connection-timeout (.setConnectionTimeout config (long connection-timeout)))
    (when maximum-pool-size (.setMaximumPoolSize config (int maximum-pool-size)))
    (when metric-registry (.setMetricRegistry config metric-registry))
    ;; The pool starts before the database may be up; connections are made lazily.
    (.setInitializationFailTimeout config -1)
    config))

(definterface PoolLifetimeClose
  (close_after_ready [timeout-ms]))

(deftype PoolLifetime [^HikariDataSource ds ^Thread init-thread]
  javax.sql.DataSource
  (getConnection [_] (.getConnection ds))
  (getConnection [_ user password] (.getConnection ds user password))
  (getLogWriter [_] (.getLogWriter ds))
  (setLogWriter [_ w] (.setLogWriter ds w))
  (getLoginTimeout [_] (.getLoginTimeout ds))
  (setLoginTimeout [_ s] (.setLoginTimeout ds s))
  (getParentLogger [_] (.getParentLogger ds))
  (unwrap [_ c] (.unwrap ds c))
  (isWrapperFor [_ c] (.isWrapperFor ds c))
  PoolLifetimeClose
  (close_after_ready [_ timeout-ms]
    (.join init-thread (long timeout-ms))
    (.interrupt init-thread)
    (.close ds)))

(defn- await-database!
  [^HikariDataSource ds]
  (loop []
    (let [ok? (try (with-open [_ (.getConnection ds)] true)
                   (catch java.sql.SQLException e
                     (log/debug e "Database not reachable yet; retrying")
                     false))]
      (when-not ok?
        (.sleep TimeUnit/MILLISECONDS 1000)
        (recur)))))

(defn connection-pool-with-delayed-init
  "A PoolLifetime over a new HikariDataSource. A background thread waits until
   the database answers, then calls (post-migration-fn {:datasource ds})."
  [^HikariConfig config post-migration-fn timeout-ms]
  (let [ds (HikariDataSource. config)
        t (Thread. ^Runnable
                   (fn []
                     (try
                       (await-database! ds)
                       (post-migration-fn {:datasource ds})
                       (catch InterruptedException _)
                       (catch Throwable e
                         (log/error e "Database pool initialisation failed"))))
                   "jdbc-util-pool-init")]
    (.setDaemon t true)
    (.start t)
    (PoolLifetime. ds t)))
