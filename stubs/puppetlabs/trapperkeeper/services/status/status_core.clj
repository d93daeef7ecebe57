;; Stand-in for Trapperkeeper's status service core
;; (puppetlabs.trapperkeeper.services.status.status-core): only `get-artifact-version`.
(ns puppetlabs.trapperkeeper.services.status.status-core
  (:require [clojure.java.io :as io])
  (:import (java.util Properties)))

(defn get-artifact-version
  "Returns the version in the Maven pom.properties of group/artifact on the classpath, or nil."
  [group artifact]
  (when-let [res (io/resource (str "META-INF/maven/" group "/" artifact "/pom.properties"))]
    (with-open [in (io/input-stream res)]
      (.getProperty (doto (Properties.) (.load in)) "version"))))
