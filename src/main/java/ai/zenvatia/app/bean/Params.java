/*
 * Holds one model name, which is exposed only through toString.
 */
package ai.zenvatia.app.bean;

public class Params {
    private final String model;

    public Params(String modelName) {
        this.model = modelName;
    }


    @Override
    public String toString() {
        return "Params{" +
                "model='" + model + '\'' +
                '}';
    }
}
