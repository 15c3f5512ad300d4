/*
 * Describes the database schema for seven entities and returns a store builder that knows all of
 * them. builder() first encodes the model with getModel(), because the BoxStoreBuilder constructor
 * takes the encoded bytes. It then registers each entity's info object. In the model, each entity,
 * property and relation gets a small id paired with a long value. Each relation names its target
 * by that entity's id pair, and the last-id markers at the top repeat the highest pairs declared
 * below.
 */
package com.britedex.widget.models;

import com.britedex.widget.models.configure.DevChannelDesc_;
import com.britedex.widget.models.configure.DevChannelProperty_;
import com.britedex.widget.models.configure.DevChannel_;
import com.britedex.widget.models.configure.DevConfigure_;
import com.britedex.widget.models.configure.DevParam_;
import com.britedex.widget.models.device.DeviceDesc_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
  /**
   * Registers seven info objects, one for each entity declared in getModel(). Callers finish
   * configuring the store from the returned builder.
   */
  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    builder.entity(DevChannelDesc_.__INSTANCE);
    builder.entity(DevChannel_.__INSTANCE);
    builder.entity(DevParam_.__INSTANCE);
    builder.entity(DevConfigure_.__INSTANCE);
    builder.entity(DevChannelProperty_.__INSTANCE);
    builder.entity(Stub_.__INSTANCE);
    builder.entity(DeviceDesc_.__INSTANCE);
    return builder;
  }

  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // These markers repeat the highest pairs in use. Entity 7 with the same long is DeviceDesc
    // below, and relation 5 is DevConfigure's channels. Indexes are 0,0 because no index is
    // declared.
    modelBuilder.lastEntityId(7, 6959768527291923804L);
    modelBuilder.lastIndexId(0, 0);
    modelBuilder.lastRelationId(5, 4172422329640940344L);


    // DevChannelDesc's lastPropertyId (5, same long) equals its alias property, the highest of its
    // five properties.
    ModelBuilder.EntityBuilder entityBuilder0 = modelBuilder.entity("DevChannelDesc");
    entityBuilder0.id(1, 3918762526233582583L).lastPropertyId(5, 5498364191421959452L);
    entityBuilder0.flags(1);
    entityBuilder0.property("id", 6).id(1, 1083281934730328928L).flags(131);
    entityBuilder0.property("type", 9).id(2, 687365420689174692L);
    entityBuilder0.property("customType", 9).id(3, 2634616472913838888L);
    entityBuilder0.property("channelId", 9).id(4, 5342490445945016260L);
    entityBuilder0.property("alias", 9).id(5, 5498364191421959452L);
    // Relation arguments are name, relation id pair, then the target entity's id pair. Here,
    // properties targets 5 (DevChannelProperty), and root targets 1, which is DevChannelDesc
    // itself.
    entityBuilder0.relation("properties", 1, 373468113484290503L, 5, 8865619438920834853L);
    entityBuilder0.relation("root", 2, 258767337817751061L, 1, 3918762526233582583L);
    entityBuilder0.entityDone();

    // nameId and descId are plain values. The link to DevChannelDesc rows is relation 3, desc,
    // which targets entity 1.
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DevChannel");
    entityBuilder.id(2, 1544394661141460590L).lastPropertyId(3, 8639261810997838201L);
    entityBuilder.flags(1);
    entityBuilder.property("id", 6).id(1, 7663801337252117780L).flags(3);
    entityBuilder.property("nameId", 9).id(2, 3692393009452167696L);
    entityBuilder.property("descId", 9).id(3, 8639261810997838201L);
    entityBuilder.relation("desc", 3, 1301347145540921535L, 1, 3918762526233582583L);
    entityBuilder.entityDone();

    // DevParam declares no relations of its own. Within this model, only DevConfigure's
    // deviceParams (relation 4) points to entity 3.
    ModelBuilder.EntityBuilder entityBuilder1 = modelBuilder.entity("DevParam");
    entityBuilder1.id(3, 2254385963072031108L).lastPropertyId(5, 9052910242791874135L);
    entityBuilder1.flags(1);
    entityBuilder1.property("id", 6).id(1, 7149048262592514608L).flags(3);
    entityBuilder1.property("paramType", 9).id(2, 1595698664827813488L);
    entityBuilder1.property("paramName", 9).id(3, 8497551122636214950L);
    entityBuilder1.property("propertyVal", 9).id(4, 5138760828902461838L);
    entityBuilder1.property("paramClass", 9).id(5, 9052910242791874135L);
    entityBuilder1.entityDone();

    // DevConfigure holds only its id and two relations: 4 to DevParam and 5 to DevChannel.
    ModelBuilder.EntityBuilder entityBuilder2 = modelBuilder.entity("DevConfigure");
    entityBuilder2.id(4, 2003440857952510267L).lastPropertyId(1, 8796859939823331690L);
    entityBuilder2.flags(1);
    entityBuilder2.property("id", 6).id(1, 8796859939823331690L).flags(131);
    entityBuilder2.relation("deviceParams", 4, 3435840615248808175L, 3, 2254385963072031108L);
    entityBuilder2.relation("channels", 5, 4172422329640940344L, 2, 1544394661141460590L);
    entityBuilder2.entityDone();

    // DevChannelProperty keeps one text field and four numeric slots, each declared with its own
    // type code.
    ModelBuilder.EntityBuilder entityBuilder3 = modelBuilder.entity("DevChannelProperty");
    entityBuilder3.id(5, 8865619438920834853L).lastPropertyId(6, 5818436601957561399L);
    entityBuilder3.flags(1);
    entityBuilder3.property("id", 6).id(1, 6052446592159355648L).flags(131);
    entityBuilder3.property("field", 9).id(2, 8184397124358712082L);
    entityBuilder3.property("valI", 5).id(3, 6198770804162605881L).flags(2);
    entityBuilder3.property("valL", 6).id(4, 2995012894681501426L).flags(2);
    entityBuilder3.property("valF", 7).id(5, 6117764156314424830L).flags(2);
    entityBuilder3.property("valD", 8).id(6, 5818436601957561399L).flags(2);
    entityBuilder3.entityDone();

    // Stub has only a long id and a long version.
    ModelBuilder.EntityBuilder entityBuilder4 = modelBuilder.entity("Stub");
    entityBuilder4.id(6, 7385684155097823310L).lastPropertyId(2, 6802471329292993078L);
    entityBuilder4.flags(1);
    entityBuilder4.property("id", 6).id(1, 2446988833895997095L).flags(1);
    entityBuilder4.property("version", 6).id(2, 6802471329292993078L).flags(4);
    entityBuilder4.entityDone();

    // DeviceDesc is declared last. Its entity pair and its property 8 (name) are the values echoed
    // by lastEntityId and by its own lastPropertyId.
    ModelBuilder.EntityBuilder entityBuilder5 = modelBuilder.entity("DeviceDesc");
    entityBuilder5.id(7, 6959768527291923804L).lastPropertyId(8, 3772769048378636893L);
    entityBuilder5.flags(1);
    entityBuilder5.property("id", 6).id(1, 6435749890283105415L).flags(3);
    entityBuilder5.property("userId", 9).id(2, 339730486043883906L);
    entityBuilder5.property("address", 9).id(3, 7481675891307262749L);
    entityBuilder5.property("sn", 9).id(4, 5814037382171583916L);
    entityBuilder5.property("type", 9).id(5, 5862526520002772993L);
    entityBuilder5.property("dateSelect", 6).id(6, 3687920143455976086L).flags(2);
    entityBuilder5.property("lastSelect", 1).id(7, 7462867269218576076L).flags(4);
    entityBuilder5.property("name", 9).id(8, 3772769048378636893L);
    entityBuilder5.entityDone();

    // The encoded bytes feed the BoxStoreBuilder constructor in builder().
    return modelBuilder.build();
  }
}
