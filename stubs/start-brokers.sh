#!/bin/bash
# Test harness, not part of the library: starts on 127.0.0.1 the brokers that xqueue's tests and
# example use, and waits until each accepts connections; one whose port already listens is left
# alone. A real Kafka 3.9.1 (single-node KRaft, port 9092), Debian's RabbitMQ (5672), and Apache
# RocketMQ 4.9.7 (name server 9876, broker 10911) standing in for Aliyun's ONS service, which the
# real ons-client talks to. Logs and data go to $XQUEUE_BROKER_DIR (default /tmp/xqueue-brokers).
set -e
cd "$(dirname "$0")"
RUN=${XQUEUE_BROKER_DIR:-/tmp/xqueue-brokers}
mkdir -p "$RUN"

listening() { (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_port() {
    for i in $(seq 1 120); do listening $1 && return 0; sleep 1; done
    echo "port $1 did not open, see $RUN/*.log" >&2
    exit 1
}
classpath() {
    mvn -B -q -f pom.xml -P $1 dependency:build-classpath -Dmdep.outputFile="$RUN/$1.cp" >&2
    cat "$RUN/$1.cp"
}

if ! listening 9092; then
    CP=$(classpath kafka)
    rm -rf "$RUN/kafka-logs"
    cat > "$RUN/kafka.properties" <<EOF
process.roles=broker,controller
node.id=1
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
controller.quorum.voters=1@127.0.0.1:9093
log.dirs=$RUN/kafka-logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
num.partitions=1
group.initial.rebalance.delay.ms=0
EOF
    java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" \
        -c "$RUN/kafka.properties" > "$RUN/kafka-format.log"
    nohup java -Xmx512m -cp "$CP" kafka.Kafka "$RUN/kafka.properties" > "$RUN/kafka.log" 2>&1 &
fi

if ! listening 5672; then
    if ! command -v rabbitmq-server > /dev/null; then
        apt-get update
        DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server
    fi
    RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 ERL_EPMD_ADDRESS=127.0.0.1 rabbitmq-server -detached
fi

export ROCKETMQ_HOME=$PWD/rocketmq
if ! listening 9876 || ! listening 10911; then
    CP=$(classpath rocketmq)
fi
if ! listening 9876; then
    nohup java -Xmx128m -cp "$CP" org.apache.rocketmq.namesrv.NamesrvStartup > "$RUN/namesrv.log" 2>&1 &
    wait_port 9876
fi
if ! listening 10911; then
    cat > "$RUN/broker.conf" <<EOF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
namesrvAddr=127.0.0.1:9876
listenPort=10911
autoCreateTopicEnable=true
autoCreateSubscriptionGroup=true
storePathRootDir=$RUN/rocketmq-store
storePathCommitLog=$RUN/rocketmq-store/commitlog
mappedFileSizeCommitLog=16777216
mappedFileSizeConsumeQueue=60000
maxIndexNum=100000
maxHashSlotNum=10000
brokerRole=ASYNC_MASTER
flushDiskType=ASYNC_FLUSH
EOF
    nohup java -Xmx512m -XX:MaxDirectMemorySize=128m --add-opens java.base/java.nio=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.ref=ALL-UNNAMED -cp "$CP" org.apache.rocketmq.broker.BrokerStartup \
        -n 127.0.0.1:9876 -c "$RUN/broker.conf" > "$RUN/broker.log" 2>&1 &
fi

for port in 9092 5672 9876 10911; do wait_port $port; done
echo "brokers listen on 127.0.0.1: kafka 9092, rabbitmq 5672, rocketmq 9876/10911"
