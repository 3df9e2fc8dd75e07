/*
 * Holds one environment entry for a user: the environment id and name, two int status codes, and
 * the user's name and phone. Only the environment id and name have setters. The other fields are
 * fixed by the six-argument constructor, or stay at their defaults (null and 0) after the
 * no-argument one. The class is Serializable, so it can be passed whole wherever serialized
 * objects are accepted.
 */
package br.com.elviza.wifividatelcliente.domain;

import java.io.Serializable;

/**
 * One environment (place) the user is registered in, as valida_usuario.php and
 * lista_ambientes.php answer it.
 */
public class UserInfo implements Serializable {

    private String environment;
    private String environmentName;
    private int status;
    private int statusPass;
    private String name;
    private String phone;

    public UserInfo() {
    }

    public UserInfo(String environment, String environmentName, int status, int statusPass, String name, String phone) {
        this.environment = environment;
        this.environmentName = environmentName;
        this.status = status;
        this.statusPass = statusPass;
        this.name = name;
        this.phone = phone;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusPass() {
        return statusPass;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
