package fr.dorladex.foyer;

import android.app.Application;

/**
 * Point de montage : crée les canaux de notification à chaque lancement et pose l'écoute
 * des déverrouillages pour l'accusé de lecture. Ni l'un ni l'autre ne doit empêcher le
 * foyer de démarrer : les deux sont isolés et s'arrêtent en silence si Android les refuse.
 */
public class FoyerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Canaux.ensure(this);
        } catch (Exception ignore) {
            // mieux vaut démarrer sans canaux neufs que ne pas démarrer
        }
        // A separate try: a failure in Canaux.ensure does not keep the unlock listener from being
        // registered.
        try {
            Accuse.listen(this);
        } catch (Throwable ignore) {
            // un accusé raté n'a pas le droit d'empêcher l'application de s'ouvrir.
        }
    }
}
