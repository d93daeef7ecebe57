;; Defines a schema for optional authorization-required and client whitelist settings.
(ns puppetlabs.puppetserver.ringutils
  (:require [schema.core :as s]))

(def WhitelistSettings
  {(s/optional-key :authorization-required) s/Bool
   (s/optional-key :client-whitelist) [s/Str]})
