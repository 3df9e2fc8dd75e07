/*
 * Tests the generic DAO's inherited save, lookup, sort and delete methods against a real SQLite
 * table in the Robolectric application. Cidade is a minimal entity whose id is the key. CidadeDao
 * supplies only what the base class leaves open: how to insert and update a row, how to turn a
 * cursor row into a Cidade, the table name, and the helper that creates the table. The method open
 * runs before each test and gives it a new, opened DAO. The tests then call salvar, findById,
 * findAll, findAllAsCursor, excluir and excluirTudo on that DAO.
 */
package br.com.nordenia.androidframework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.nordenia.androidframework.dominio.EntidadeBase;

import java.io.Serializable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericDaoTest {

    static class Cidade extends EntidadeBase {
        final Long id;
        final String nome;

        Cidade(Long id, String nome) {
            this.id = id;
            this.nome = nome;
        }

        @Override
        public Serializable getId() {
            return id;
        }
    }

    static class CidadeDao extends GenericDao<Cidade> {

        CidadeDao() {
            super("CidadeDao");
        }

        @Override
        public long insert(Cidade cidade, SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("_id", cidade.id);
            values.put("nome", cidade.nome);
            // Returns the new row id, or -1 when SQLite refuses the row, as SQLiteDatabase.insert
            // does.
            return db.insert(getTableName(), null, values);
        }

        @Override
        public int update(Cidade source, Cidade target, SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("nome", source.nome);
            // Only the name is written, and only the row whose _id equals the target's id changes;
            // the method returns the number of rows changed.
            return db.update(getTableName(), values, "_id = ?", new String[]{target.getId().toString()});
        }

        @Override
        public Cidade convertToEntity(Cursor cursor, String[] colunas) {
            // The colunas argument is ignored; both columns are read by name through the base
            // class helpers.
            return new Cidade(getLong(cursor, "_id"), getString(cursor, "nome"));
        }

        @Override
        protected String getTableName() {
            return "cidade";
        }

        @Override
        protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
            return new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "teste.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // onCreate runs only when teste.db does not yet exist, and at version 1
                    // onUpgrade is never called, so it is left empty.
                    db.execSQL("CREATE TABLE cidade (_id INTEGER PRIMARY KEY, nome TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    private CidadeDao dao;

    @Before
    public void open() {
        dao = new CidadeDao();
        dao.open();
    }

    private static String nomes(List<Cidade> cidades) {
        StringBuilder nomes = new StringBuilder();
        for (Cidade cidade : cidades) {
            nomes.append(cidade.nome).append(";");
        }
        return nomes.toString();
    }

    @Test
    public void salvarInsertsThenUpdates() {
        dao.salvar(new Cidade(1L, "Recife"));
        // Saving the same id a second time updates the existing row rather than adding one, which
        // is why a single row named Olinda remains.
        dao.salvar(new Cidade(1L, "Olinda"));
        assertEquals("Olinda", dao.findById(1L).nome);
        assertEquals(1, dao.findAll().size());
        assertNull(dao.findById(2L));
        // A missing id and a null id both give null instead of throwing.
        assertNull(dao.findById(null));
    }

    @Test
    public void findAllSortsByTheKeys() {
        dao.salvar(new Cidade(1L, "Natal"));
        dao.salvar(new Cidade(2L, "Aracaju"));
        dao.salvar(new Cidade(3L, "Belém"));
        // true sorts ascending by nome and false sorts descending, giving Natal, Belém, Aracaju.
        assertEquals("Aracaju;Belém;Natal;", nomes(dao.findAll(true, "nome")));
        assertEquals("Natal;Belém;Aracaju;", nomes(dao.findAll(false, "nome", "_id")));
        Cursor cursor = dao.findAllAsCursor(false, "nome", "_id");
        cursor.moveToFirst();
        // The first row of the descending cursor is Natal, whose _id is 1.
        assertEquals(1, cursor.getLong(0));
        cursor.close();
        assertEquals(3, dao.findAllAsCursor().getCount());
    }

    @Test
    public void excluirDeletesOneAndExcluirTudoAll() {
        dao.salvar(new Cidade(1L, "Natal"));
        dao.salvar(new Cidade(2L, "Aracaju"));
        // Only the id matters for deleting, so the name can be null.
        dao.excluir(new Cidade(1L, null));
        assertEquals("Aracaju;", nomes(dao.findAll()));
        dao.excluirTudo();
        assertEquals(0, dao.findAll().size());
        dao.close();
    }
}
