(ns puppetlabs.services.ca.storage-metrics-common
  "Checks shared by the CA storage services' metrics."
  (:require [puppetlabs.i18n.core :as i18n]
            [slingshot.slingshot :as sling]))

;; The storage services name their metrics and pool under "puppetlabs.<server-id>.", the prefix
;; the metrics allowlist expects. A configured prefix for the puppetserver registry would move the
;; registry's own metrics elsewhere, so it is refused.
(defn assert-no-metric-prefix-override!
  "Throws ::metric-prefix-override when the config sets
   [:metrics :registries :puppetserver :metrics-prefix]."
  [get-in-config]
  (when-let [prefix (get-in-config [:metrics :registries :puppetserver :metrics-prefix])]
    (sling/throw+
      {:kind ::metric-prefix-override
       :msg  (i18n/trs "metrics.registries.puppetserver.metrics-prefix is set to {0}; CA storage metrics require the default prefix. Remove the setting."
                       (pr-str prefix))})))
