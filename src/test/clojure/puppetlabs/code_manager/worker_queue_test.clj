;; Tests the code-manager worker queue through one shared state atom. Jobs are enqueued by
;; :corrected-name, workers claim them with dequeue or deploy-from-queue, and finished releases a
;; worker's name. The tests check which job each call hands out, what stays queued and which names
;; remain in progress.
(ns puppetlabs.code-manager.worker-queue-test
  (:require [clojure.test :refer [deftest is testing]]
            [puppetlabs.code-manager.worker-queue :as wq]
            [slingshot.slingshot :refer [try+]]))

(deftest deploy-jobs-through-two-workers
  (let [state (atom wq/initial-worker-state)
        deployed (atom [])
        job-a {:corrected-name "production" :id 1}
        job-b {:corrected-name "staging" :id 2}]
    (is (= job-a (wq/enqueue job-a state)))
    ;; enqueue returns the job kept for a name, so the id-3 duplicate yields job-a.
    (is (= job-a (wq/enqueue {:corrected-name "production" :id 3} state))
        "a name already queued keeps its first job")
    (wq/enqueue job-b state)
    ;; Each call returns the job it deployed, and the deploy function records it. The last argument
    ;; is called with no arguments.
    (is (= job-a (wq/deploy-from-queue "w1" state #(swap! deployed conj %) (fn []))))
    (is (= job-b (wq/deploy-from-queue "w2" state #(swap! deployed conj %) (fn []))))
    (is (= [job-a job-b] @deployed))
    (is (empty? (:queue @state)))
    (is (= #{} (wq/get-in-progress @state)))
    (testing "a busy worker is refused"
      (wq/enqueue job-a state)
      (wq/dequeue "w1" state)
      (is (= :puppetlabs.code-manager/worker-busy
             ;; try+ returns nil when nothing is thrown. The catch turns a thrown map into its
             ;; :kind, so the assertion sees the error keyword.
             (try+ (wq/dequeue "w1" state) nil (catch map? e (:kind e)))))
      ;; w1 is still busy, so nothing runs. The throwing deploy function would fail the test if it
      ;; were called.
      (is (nil? (wq/deploy-from-queue "w1" state (fn [_] (throw (Exception. "ran"))) (fn []))))
      (is (= #{"production"} (wq/get-in-progress @state))))))

(deftest same-name-job-held-back-while-deploying
  (let [state (atom wq/initial-worker-state)]
    (wq/enqueue {:corrected-name "production" :id 1} state)
    (wq/dequeue "w1" state)
    (wq/enqueue {:corrected-name "production" :id 2} state)
    (wq/enqueue {:corrected-name "dev" :id 3} state)
    (testing "the next unblocked job is handed out, the blocked one stays queued"
      (is (= {:corrected-name "dev" :id 3}
             ;; The queued production job is blocked by w1's running production deploy, so the dev
             ;; job is handed out instead.
             (wq/deploy-from-queue "w2" state identity (fn []))))
      ;; The queue is keyed by name, so its keys show that only production is still waiting.
      (is (= ["production"] (keys (:queue @state)))))
    (testing "only blocked work left: nothing is handed out"
      (is (nil? (wq/deploy-from-queue "w2" state identity (fn []))))
      (is (= ["production"] (keys (:queue @state)))))
    ;; Releases w1's production deploy, which unblocks the queued id-2 job.
    (wq/finished "w1" state)
    (is (= {:corrected-name "production" :id 2}
           (wq/deploy-from-queue "w2" state identity (fn []))))
    (testing "a deploy that throws still marks the worker idle"
      (wq/enqueue {:corrected-name "dev" :id 4} state)
      ;; The dev job is handed out and the exception propagates. The following check shows the
      ;; worker was still marked idle afterwards.
      (is (thrown? Exception (wq/deploy-from-queue "w2" state (fn [_] (throw (Exception. "failed"))) (fn []))))
      (is (= #{} (wq/get-in-progress @state))))))
