(ns puppetlabs.services.protocols.ca-migration)

;; Has no methods: services depend on it only so that the CA schema is migrated before they start.
(defprotocol CaMigrationProtocol)
