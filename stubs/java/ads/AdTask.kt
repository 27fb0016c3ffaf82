// Stands in for the Yandex ads SDK task type (ads.AdTask) that CallbackRunnable passes to yads.ko5.
package ads

class AdTask
